/*
 * Defines a demonstration activity that exchanges marshalled objects. getInputTemplate sends a
 * boolean labelled with a question, and execute reads that boolean back and answers with one of
 * two marshalled strings. The capability methods report that input, output and marshalling are all
 * required, so callers are expected to fetch the template, fill it and pass it back to execute.
 */
package com.ixnovia.actionpool;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.StringObject;

import java.awt.Component;
import java.io.InputStream;

/**
 * Simple example of an ExecutableActivity.
 * Input and output are marshalled.
 */
public class HelloWorldActivity implements ExecutableActivity {
  Active target;

  public HelloWorldActivity(Active target) {
    this.target = target;
  }

  /**
   * The template defaults to true, and the annotation carries the question text that an editor can
   * show beside the value.
   */
  public InputStream getInputTemplate(Active active) throws ExecutableActivityException, MarshallingException {
    BooleanObject o = MarshallingUtils.getBooleanObject(true);
    o = (BooleanObject) AnnotatedObjectFactory.annotate(o, "Nice day?");
    return MarshallingUtils.createMarshallStream(o);
  }

  public InputStream execute(Active active, InputStream is) throws ExecutableActivityException, MarshallingException {
    // The stream must hold a BooleanObject, since any other unmarshalled type fails this cast with
    // a ClassCastException.
    BooleanObject niceDay = (BooleanObject) UnmarshallFactory.newInstance().unmarshall(is);
    StringObject retval;
    // Input true yields "What's a nice day.", and false yields "What's an ugly day."; no other
    // input is possible once the cast succeeds.
    if (niceDay.getBoolean()) {
      retval = MarshallingUtils.newStringObject("What's a nice day.");
    } else {
      retval = MarshallingUtils.newStringObject("What's an ugly day.");
    }

    return MarshallingUtils.createMarshallStream(retval);
  }


  public boolean requiresInput(Active active) {
    return true;
  }

  public boolean producesOutput(Active active) {
    return true;
  }

  public boolean requiresMarshalling() {
    return true;
  }

  /**
   * No editing tool is offered, so callers receive null and must handle the input template without
   * one.
   */
  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    return null;
  }

  public String getName() {
    return "Hello World activity";
  }

  public String getDescription() {
    return "Returns 'Hello World'";
  }

  /**
   * The id is the fully qualified class name, com.ixnovia.actionpool.HelloWorldActivity, so every
   * instance shares it.
   */
  public String getId() {
    return getClass().getName();
  }

  public Registry getRegistry() {
    return null;
  }
}
