package com.ixnovia.repository.impl;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.impl.ActivityImpl;

/**
 * Base of the activities defined at run time (scripts, transitions): an executable activity with
 * a fixed id, name and description. Subclasses supply the execution.
 */
public abstract class DynamicActivity extends ActivityImpl implements ExecutableActivity {

  public DynamicActivity(String id, String name, String description) {
    // Id, name and description are passed at construction; this class adds no setters.
    super(id, name, description);
  }
}
