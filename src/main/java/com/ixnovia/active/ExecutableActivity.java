package com.ixnovia.active;

import com.ixnovia.marshalling.MarshallingException;

import java.awt.Component;
import java.io.InputStream;

/**
 * All executable instances must be extensions of active(s).
 * All active instances are able to browse themselves for actives.
 * This way, a server hosting a number of active applications will be able
 * to browse the application tree without any specific plugin or agent for
 * that specific application.
 * Moreover, every active can accept objects as copies and then create
 * an internal thread of copies for those.
 * This way, actives can provide a dynamic extension to them.
 * Active application developers then may provide xlets as
 * a part of the active applications.
 *
 * Executable object is an object that do not asserts any semantic to
 * returned object to allow run-time calculation of results.
 * The algorithm will automatically be forwarded to an appropriate
 * run-time engine.
 * This object-oriented approach allows every object to enjoy the characteristics
 * of masters.
 * The power of executable object is the transperancy they can hold for certain internals
 * of a machine to allow for virtual machines to perform an efficient computing.
 *
 * An important task of an executable object is to explain a use of an activity.
 * The signature informs what kind of input the activities invoke method is looking for.
 * The activity may accept any parameter (activity name, security id, etc). An arrow indicates value sent inside
 * and the returned object(s) (there may be more than 1 though the most obvious way to return a collection
 * of objects is use the XML technlogy). Note that an executable object is not asserting type checking
 * of any kind for the objects. The assert- ions are assumed to be converted at the input and the output
 * the same way as they are at compile time of every executable object.
 *
 */
public interface ExecutableActivity extends Activity {

  /**
   * Returns a template object that represents input required by specified
   * active.
   * @throws ExecutableActivityException identifies general errors.
   * @param target object upon which this object is invoked.
   * @return a template object that represents input required by specified
   * active.
   */
  public InputStream getInputTemplate(Active target)
      throws ExecutableActivityException, MarshallingException;

  /**
   * Executes activity upon target active provided input object.
   * The result is also an Object.
   * @throws ExecutableActivityException identifies general errors.
   * @param target object upon which this object is invoked.
   * @param input executable object, an xlet.
   * @return executable object, an xlet.
   */
  public InputStream execute(Active target, InputStream input)
      throws ExecutableActivityException, MarshallingException;

  /**
   * Result is true if this activity requires input object.
   * @param target target of this activity. May be null.
   * @return true if this activity requires input object.
   */
  public boolean requiresInput(Active target);


  /**
   * Result is true if this activity produces output object.
   * @param target target of this activity. May be null.
   * @return true if this activity produces output object.
   */
  public boolean producesOutput(Active target);

  /**
   * Result is true if this activity requires and produces marshalled output.
   * @return true if this activity requires and produces marshalled output.
   */
  public boolean requiresMarshalling();

  /**
    * Returns an editor that can be used to edit the input object.
    * @param parent Parent component.
    * @param editor Editor.
    * @return editor that can be used to edit the input object.
    */
    public ActivityTool getActivityTool(Component parent, ActivityEditor editor);
}
