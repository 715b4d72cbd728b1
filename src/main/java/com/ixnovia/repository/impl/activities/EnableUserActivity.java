/*
 * Lets a caller view and set the enabled flag of the user identity named by the wrapped repository
 * document. getInputTemplate reads the identity's current flag and marshals it as a titled,
 * editable boolean. execute unmarshals the edited boolean, applies it to the same identity and
 * answers with a read-only true. The identity is fetched from the document's security session by
 * name on each call.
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
import com.ixnovia.security.impl.NoSuchUserException;

import java.awt.Component;
import java.io.InputStream;

public class EnableUserActivity implements ExecutableActivity {

  /**
   * Its name is used as the identity name, and its security session resolves that identity.
   */
  private RepositoryDocument udoc;

  public EnableUserActivity(RepositoryDocument udoc) {
    this.udoc = udoc;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    // No tool component is built; null is returned whatever the arguments.
    return null;
  }

  public InputStream getInputTemplate(Active target) {
    try {
      String user = udoc.getName();
      // The template starts from the identity's present state. An unknown user raises
      // NoSuchUserException, which is rethrown unchecked below.
      boolean enab = udoc.getSecuritySession().getIdentity(user).isEnabled();
      BooleanObject enabObj = MarshallingUtils.getBooleanObject(enab);
      Style st = new Style();
      st.setTitle("Enable/disable user");
      // The annotated object is kept because the titled value, not the bare boolean, is what gets
      // marshalled.
      enabObj = (BooleanObject)st.annotate(enabObj);
      return MarshallingUtils.createMarshallStream(enabObj);
    }
    catch(NoSuchUserException e) {
      // Both checked failures are wrapped as RuntimeException, so they do not arrive as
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
      // The input must unmarshal to a BooleanObject; any other type throws a ClassCastException,
      // which is not caught here.
      BooleanObject enabObj = (BooleanObject)UnmarshallFactory.newInstance().unmarshall(input);
      boolean enab = enabObj.getBoolean();
      String user = udoc.getName();
      // The identity is resolved again by the current document name, so the flag goes to whichever
      // user has that name at execution time.
      udoc.getSecuritySession().getIdentity(user).setEnabled(enab);
      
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
    catch(NoSuchUserException e) {
      throw new RuntimeException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getName()
   */
  public String getName() {
    return "Enable/disable user";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getDescription()
   */
  public String getDescription() {
    return "Enables/disables the user.";
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.Activity#getId()
   */
  public String getId() {
    // equals relies on this id alone, so two activities with this id compare equal.
    return "com.ixnovia.security.enableUser";
  }

  public String toString() {
    return getName();
  }
  
  public boolean equals(Object obj) {
    // Any Activity with a matching getId is equal to this one; null and non-Activity arguments
    // give false.
    if(obj instanceof Activity)
      if(((Activity)obj).getId().equals(getId()))
        return true;
    return false;
  }
  
  public boolean requiresInput(Active target) {
    // The flags match the template/execute pair above: marshalled input is required and a result
    // is produced.
    return true;
  }
  
  public boolean requiresMarshalling() {
    return true;
  }
  
  public boolean producesOutput(Active target) {
    return true;
  }

}
