/*
 * Reports, read-only, the name of the default role of the user identity named by the wrapped
 * document. No input is taken: the template is null and requiresInput is false, so execute ignores
 * both its arguments. execute marshals a non-editable text field whose title includes the user
 * name. Every failure, whether checked or not, reaches the caller as ExecutableActivityException.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.Role;

import java.awt.Component;
import java.io.InputStream;

public class GetUserDefaultRoleActivity implements ExecutableActivity {

  /**
   * Its name is used both as the identity name and in the description and title text.
   */
  private RepositoryDocument udoc;

  public GetUserDefaultRoleActivity(RepositoryDocument udoc) {
    this.udoc = udoc;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    return null;
  }

  public InputStream getInputTemplate(Active target) {
    // Returning null matches requiresInput returning false, so no input template exists.
    return null;
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    try {
      String user = udoc.getName();
      // If getDefaultRole returns null, dr.getName() throws a NullPointerException, which the
      // catch-all below wraps.
      Role dr = udoc.getSecuritySession().getIdentity(user).getDefaultRole();
      StringObject drObj = MarshallingUtils.newStringObject(dr.getName());
      
      // A field style built with the argument 20. For a user named admin, the title reads "admin's
      // default role".
      Style st = StringObjectEditStyles.newFieldStyle(20);
      st.setTitle(user + "'s default role");
      st.setEditable(false);
      drObj = (StringObject)st.annotate(drObj);
      
      return MarshallingUtils.createMarshallStream(drObj);
    }
    catch(Exception e) {
      // Lookup errors, marshalling errors and runtime exceptions alike are wrapped as
      // ExecutableActivityException.
      throw new ExecutableActivityException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getName()
   */
  public String getName() {
    return "Get Default Role";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    // This is built on each call, so it follows the document's current name.
    return "Gets default role for user '" + udoc.getName() + "'.";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    return "com.ixnovia.security.getUserDefaultRole";
  }

  public String toString() {
    return getName();
  }
  
  public boolean equals(Object obj) {
    if(obj instanceof Activity)
      if(((Activity)obj).getId().equals(getId()))
        return true;
    return false;
  }
  
  public boolean requiresInput(Active target) {
    // No input is needed; the output is marshalled and always produced.
    return false;
  }
  
  public boolean requiresMarshalling() {
    return true;
  }
  
  public boolean producesOutput(Active target) {
    return true;
  }

}
