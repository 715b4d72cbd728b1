/*
 * Lets a caller view and set the administrator flag of the role named by the wrapped repository
 * document. getInputTemplate reads the role's current flag and marshals it as a titled, editable
 * boolean. execute unmarshals the edited value, writes it to the same role and returns a read-only
 * true. The role is looked up by the document's current name in each method.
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
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.impl.NoSuchRoleException;

import java.awt.Component;
import java.io.InputStream;

public class SetAdminRoleActivity implements ExecutableActivity {

  /**
   * Its name is the role name, and its security session supplies the role factory used for both
   * the read and the write.
   */
  private RepositoryDocument rdoc;

  public SetAdminRoleActivity(RepositoryDocument rdoc) {
    this.rdoc = rdoc;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    // No tool component is built; null is returned for every parent and editor.
    return null;
  }

  public InputStream getInputTemplate(Active target) {
    try {
      String role = rdoc.getName();
      // The template starts from the role's present flag. An unknown role name raises
      // NoSuchRoleException, which is rethrown unchecked below.
      boolean isAdmin = rdoc.getSecuritySession().getRoleFactory().getRole(role).isAdministrator();
      BooleanObject isAdminObj = MarshallingUtils.getBooleanObject(isAdmin);
      Style st = new Style();
      st.setTitle("Set administrator atribute");
      // The annotated object replaces the bare boolean because the titled value is what gets
      // marshalled.
      isAdminObj = (BooleanObject)st.annotate(isAdminObj);
      return MarshallingUtils.createMarshallStream(isAdminObj);
    }
    catch(MarshallingException e) {
      // Marshalling and lookup failures are wrapped as RuntimeException rather than
      // ExecutableActivityException.
      throw new RuntimeException(e);
    }
    catch(NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    try {
      // The input must unmarshal to a BooleanObject; any other type fails the cast with a
      // ClassCastException, which neither catch clause handles.
      BooleanObject isAdminObj = (BooleanObject)UnmarshallFactory.newInstance().unmarshall(input);
      boolean isAdmin = isAdminObj.getBoolean();
      String role = rdoc.getName();
      // The role is looked up anew by the current name, so the flag goes to whichever role has
      // this name at execution time.
      rdoc.getSecuritySession().getRoleFactory().getRole(role).setAdministrator(isAdmin);
      
      // the end result is true..
      BooleanObject res = MarshallingUtils.getTrue();
      Style st = new Style();
      st.setTitle("Result");
      // The result, unlike the template, is flagged as not editable.
      st.setEditable(false);
      res = (BooleanObject)st.annotate(res);
      return MarshallingUtils.createMarshallStream(res);
    }
    catch(MarshallingException e) {
      throw new RuntimeException(e);
    }
    catch(NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getName()
   */
  public String getName() {
    return "Set administrator atribute";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    return "Sets the administrator atribute.";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    // equals compares only this id, so any Activity that has it counts as equal to this one.
    return "com.ixnovia.security.setAdminAttr";
  }

  public String toString() {
    return getName();
  }
  
  public boolean equals(Object obj) {
    // Any Activity with a matching getId is equal, whatever its class; null and non-Activity
    // arguments give false.
    if(obj instanceof Activity)
      if(((Activity)obj).getId().equals(getId()))
        return true;
    return false;
  }
  
  public boolean requiresInput(Active target) {
    // The flags match the methods above: marshalled input is required and a result stream is
    // produced.
    return true;
  }
  
  public boolean requiresMarshalling() {
    return true;
  }
  
  public boolean producesOutput(Active target) {
    return true;
  }

}
