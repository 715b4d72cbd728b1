/*
 * Lets a caller pick, from all roles the security administrator lists, the role stored as the
 * "default default" role. getInputTemplate marshals an empty string annotated with a choice style
 * over that role set. execute unmarshals the chosen string, passes it to setDefaultDefaultRole and
 * returns a read-only true. The security administrator is fetched from the session on each call.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.repository.RepositoryHandler;

import java.awt.Component;
import java.io.InputStream;
import java.util.Set;

public class SetDefaultDefaultRole implements ExecutableActivity {

  /**
   * Its security administrator both lists the roles and stores the chosen default.
   */
  private RepositoryHandler session;

  public SetDefaultDefaultRole(RepositoryHandler session) {
    this.session = session;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    return null;
  }

  /**
   * Unlike the other templates, this one declares MarshallingException, so a marshalling failure
   * reaches the caller as a checked exception.
   */
  public InputStream getInputTemplate(Active target) throws MarshallingException {
    // The value starts as the empty string; the choices come from the role set below.
    StringObject role = MarshallingUtils.newStringObject("");
    // This is a raw Set, and its elements are passed unchanged to newChoiceStyle.
    Set roles = session.getSecurityAdministrator().getAllRoles();
    StringObjectEditStyles.ChoiceStyle chs = StringObjectEditStyles.newChoiceStyle(roles);
    chs.setTitle("Select the 'default default' role");
    role = (StringObject)chs.annotate(role);
    return MarshallingUtils.createMarshallStream(role);
  }

  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    try {
      StringObject role = (StringObject)UnmarshallFactory.newInstance().unmarshall(input);
      // The StringObject's toString is taken as the role name, and any rejection by the
      // administrator is wrapped below.
      session.getSecurityAdministrator().setDefaultDefaultRole(role.toString());
      // the end result is true..
      BooleanObject res = MarshallingUtils.getTrue();
      Style st = new Style();
      st.setTitle("Result");
      st.setEditable(false);
      res = (BooleanObject)st.annotate(res);
      return MarshallingUtils.createMarshallStream(res);
    }
    catch(Exception e) {
      // Every failure is wrapped as ExecutableActivityException, including a ClassCastException
      // when the input is not a StringObject.
      throw new ExecutableActivityException(e);
    }
  }
  
  public String getName() {
    return "Set Default Default Role";
  }

  public String getDescription() {
    return "Sets default default role.";
  }

  public String getId() {
    return "com.ixnovia.security.setDefaultDefaultRole";
  }

  public String toString() {
    return getName();
  }
  
  /**
   * Any Activity with the same id is equal; null and non-Activity arguments give false.
   */
  public boolean equals(Object obj) {
    if(obj instanceof Activity)
      if(((Activity)obj).getId().equals(getId()))
        return true;
    return false;
  }
  
  /**
   * Marshalled input is required and a marshalled result is always produced.
   */
  public boolean requiresInput(Active target) {
    return true;
  }
  
  public boolean requiresMarshalling() {
    return true;
  }
  
  public boolean producesOutput(Active target) {
    return true;
  }

}
