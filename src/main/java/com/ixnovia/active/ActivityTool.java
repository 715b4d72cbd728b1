package com.ixnovia.active;

/**
 * <code>ActivityTool</code> is a tool that starts on request.
 * It could be an applet, JMG, JMM, RO-QL editor, VCD.
 */
public interface ActivityTool {
  /**
   * Runs the tool. Note that this method must not perform any potentially long operation inside.
   * In case that the operation must be encapsulated to be an activity as long as possible.
   */
  public void run(ActivityEditor t);
}
