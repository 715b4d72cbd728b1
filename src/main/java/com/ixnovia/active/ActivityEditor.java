package com.ixnovia.active;

import java.io.InputStream;

/**
 * <code>ActivityEditor</code> allows <code>JMForm</code> to react on editors content
 * also when it is not valid to allow development of multiple tools that change arguments simultaneously.
 */
public interface ActivityEditor {
  /**
   * Sets new input data for the activity.
   * @param is InputStream of marshalled input object.
   */
  public void setInputData(InputStream is);

  /**
   * Returns current input data for the activity.
   * @return current input data for the activity.
   */
  public InputStream getInputData();
}
