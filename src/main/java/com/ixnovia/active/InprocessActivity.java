package com.ixnovia.active;

/**
 * This class must be implemented by activities executing inprocess.
 */
public interface InprocessActivity extends  ExecutableActivity {
  /**
   * Executes activity upon target active provided input object.
   * The result is also an Object.
   * @param target object upon which this object is invoked.
   * @param input executable object, an xlet.
   * @return executable object, an xlet.
   */
  public Object invoke(Active target, Object [] input);
}
