package com.ixnovia.active;

/**
 * This class describes access violation of an activity.
 */
public class NotAllowedActivity extends RuntimeException {
  final String aid;
  public NotAllowedActivity(String msg, Activity obj) {
    // A null activity throws NullPointerException here before the exception is built.
    super(msg+":"+obj.getId());
    aid = obj.getId();
  }

  public NotAllowedActivity(String msg) {
    super(msg);
    // Without an activity, getActivityId returns null.
    aid = null;
  }

  public String getActivityId() {
    return aid;
  }
}
