/*
 * Lets a caller view and set the enabled flag of the role named by the wrapped repository
 * document. getInputTemplate reads the role's current flag and marshals it as a titled boolean
 * that can be edited. execute unmarshals the edited boolean, writes it to the same role and
 * returns a read-only true. Both methods look the role up by the document's current name on each
 * call.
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

public class EnableRoleActivity implements ExecutableActivity {

  /**
   * Its name is used as the role name, and its security session supplies the role factory.
   */
  private RepositoryDocument rdoc;

  public EnableRoleActivity(RepositoryDocument rdoc) {
    this.rdoc = rdoc;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    // No tool component is built; null is returned for every parent and editor.
    return null;
  }

  public InputStream getInputTemplate(Active target) {
    try {
      String role = rdoc.getName();
      // The current flag fills the template, so the editor starts from the role's present state.
      // An unknown role name raises NoSuchRoleException, which is rethrown below as an unchecked
      // exception.
      boolean enab = rdoc.getSecuritySession().getRoleFactory().getRole(role).isEnabled();
      BooleanObject enabObj = MarshallingUtils.getBooleanObject(enab);
      Style st = new Style();
      st.setTitle("Enable/disable role");
      // The annotated object replaces the bare one, since the titled value is the one that gets
      // marshalled.
      enabObj = (BooleanObject)st.annotate(enabObj);
      return MarshallingUtils.createMarshallStream(enabObj);
    }
    catch(NoSuchRoleException e) {
      // Lookup and marshalling failures are wrapped as RuntimeException, not
      // ExecutableActivityException.
      throw new RuntimeException(e);
    }
    catch(MarshallingException e) {
      throw new RuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
    try {
      // The input must be a marshalled BooleanObject, such as the edited template. Any other type
      // fails the cast with a ClassCastException, which neither catch clause handles.
      BooleanObject enabObj = (BooleanObject)UnmarshallFactory.newInstance().unmarshall(input);
      boolean enab = enabObj.getBoolean();
      String role = rdoc.getName();
      // The role is looked up again rather than reused from the template call, so the write goes
      // to whichever role has this name at execution time.
      rdoc.getSecuritySession().getRoleFactory().getRole(role).setEnabled(enab);
      
      // the end result is true..
      BooleanObject res = MarshallingUtils.getTrue();
      Style st = new Style();
      st.setTitle("Result");
      // Unlike the input template, the result style is marked not editable.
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
    return "Enable/disable role";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    return "Enables/disables the role.";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    // equals compares only this id, so any Activity that has the same id counts as equal.
    return "com.ixnovia.security.enableRole";
  }

  public String toString() {
    return getName();
  }
  
  public boolean equals(Object obj) {
    // This is true for any Activity whose getId matches, whatever its class. A null argument or a
    // non-Activity gives false.
    if(obj instanceof Activity)
      if(((Activity)obj).getId().equals(getId()))
        return true;
    return false;
  }
  
  public boolean requiresInput(Active target) {
    // These three flags match the methods above: an input stream is expected, it is marshalled,
    // and a result stream comes back.
    return true;
  }
  
  public boolean requiresMarshalling() {
    return true;
  }
  
  public boolean producesOutput(Active target) {
    return true;
  }

}
