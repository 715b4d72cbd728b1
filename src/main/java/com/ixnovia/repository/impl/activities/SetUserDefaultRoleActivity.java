/*
 * Sets the default role of the user whose name is the name of the repository document given to the
 * constructor. getInputTemplate fetches every role known to the security administrator and
 * marshals an empty string styled as a choice among them. execute unmarshals the chosen string,
 * stores it as the default role of the identity with that name, and returns a marshalled,
 * read-only true titled Result. Only the description depends on the document; the name and id are
 * fixed.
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
import com.ixnovia.repository.RepositoryDocument;

import java.awt.Component;
import java.io.InputStream;
import java.util.Set;

public class SetUserDefaultRoleActivity implements ExecutableActivity {

    public SetUserDefaultRoleActivity(RepositoryDocument udoc) {
        this.udoc = udoc;
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return null;
    }

    public InputStream getInputTemplate(Active target) throws MarshallingException {
        StringObject role = MarshallingUtils.newStringObject("");
        // The role set is read anew on each call, so the offered choices follow the
        // administrator's current roles.
        Set roles = udoc.getSecuritySession().getSecurityAdministrator().getAllRoles();
        StringObjectEditStyles.ChoiceStyle chs = StringObjectEditStyles.newChoiceStyle(roles);
        chs.setTitle("Select the default role");
        role = (StringObject) chs.annotate(role);
        return MarshallingUtils.createMarshallStream(role);
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
        try {
            StringObject role = (StringObject) UnmarshallFactory.newInstance().unmarshall(input);
            String user = udoc.getName();
            // The value is taken as toString() of the unmarshalled object and passed unchanged to
            // setDefaultRole.
            udoc.getSecuritySession().getIdentity(user).setDefaultRole(role.toString());
            BooleanObject res = MarshallingUtils.getTrue();
            Style st = new Style(); st.setTitle("Result"); st.setEditable(false);
            res = (BooleanObject) st.annotate(res);
            return MarshallingUtils.createMarshallStream(res);
        } catch (Exception e) {
            // Any exception, including a failed cast of the input, is wrapped in an
            // ExecutableActivityException.
            throw new ExecutableActivityException(e);
        }
    }

    public String getName() {
        return "Set Default Role";
    }

    public String getDescription() {
        return "Sets default role for user '"+udoc.getName()+"'.";
    }

    public String getId() {
        return "com.ixnovia.security.setUserDefaultRole";
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        // Equality compares ids only, so any Activity with this id, of any class, equals this one.
        if (obj instanceof Activity && ((Activity)obj).getId().equals(getId())) {
            return true;
        }
        return false;
    }

    public boolean requiresInput(Active target) {
        return true;
    }

    public boolean requiresMarshalling() {
        return true;
    }

    public boolean producesOutput(Active target) {
        return true;
    }

    private RepositoryDocument udoc;
}
