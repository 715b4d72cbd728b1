/*
 * Marks the repository's security state dirty through the handler of the wrapped folder. It takes
 * no input and answers with plain "OK" bytes. Any exception from the handler is wrapped as
 * ExecutableActivityException.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.repository.RepositoryFolder;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MakeDirtyActivity implements ExecutableActivity {

  /**
   * It is used only to reach the repository handler at execution time.
   */
  private final RepositoryFolder sbase;

  public MakeDirtyActivity (RepositoryFolder sbase) {
    this.sbase = sbase;
  }

  public InputStream getInputTemplate(Active target) {
    return null;
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    try {
      // The handler is fetched on each execution rather than stored when the object is built.
      sbase.getRepositoryHandler().makeSecurityDirty();
      // These are unmarshalled bytes in the default charset, which matches requiresMarshalling
      // returning false.
      return new ByteArrayInputStream("OK".getBytes());
    }
    catch(Exception e) {
      throw new ExecutableActivityException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getName()
   */
  public String getName() {
    return "Make security dirty";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    return "Makes the security dirty";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    return "com.ixnovia.security.MakeDirty";
  }

  /**
   * No input, no declared output and no marshalling are advertised.
   */
  public boolean requiresInput(Active target) {
    return false;
  }
  
  public boolean producesOutput(Active target) {
    return false;
  }
  
  public boolean requiresMarshalling() {
    return false;
  }

  public ActivityTool getActivityTool(Component parentComponent,
      ActivityEditor activityEditor) {
    return null;
  }

}
