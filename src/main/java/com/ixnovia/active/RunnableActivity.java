package com.ixnovia.active;

/**
 * This interface is an extension to <code>ExecutableActivity</code> for those activities
 * that experience lots of simple method invokations that require the comunication between
 * the execution mechanism to be simple and fast. An entity implementing this class is
 * considered to be straight, that is it does not envoke sending objects around.
 * It asserts that there is no intermediate data marshalling.
 */
public interface RunnableActivity extends  ExecutableActivity {
  /**
   * Executes activity upon target active provided input object.
   * The result is also an Object.
   * @throws ExecutableActivityException identifies general errors.
   * @param target object upon which this object is invoked.
   * @param input executable object, an xlet.
   * @return executable object, an xlet.
   */
  public Object run(Active target, Object input)
      throws ExecutableActivityException;
  /**
   * Returns an object representing how the object is template.
   * @return an object representing how the object is template.
   */
  public Object getInputParameterTemplate();
}
