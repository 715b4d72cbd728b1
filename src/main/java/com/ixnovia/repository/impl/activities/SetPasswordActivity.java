/*
 * Lets a user's password be changed through the generic activity mechanism; the repository
 * document given to the constructor stands for the user, and its name is the user name.
 * getInputTemplate marshals an empty string styled as a 20-column password field titled with that
 * name, and the caller fills it in and hands the marshalled result to execute. execute unmarshals
 * the string, sets it as the password of the identity with that name in the document's security
 * session, and answers with a marshalled, read-only true titled Result.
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

public class SetPasswordActivity implements ExecutableActivity {

    public SetPasswordActivity(RepositoryDocument udoc) {
        this.udoc = udoc;
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return null;
    }

    public InputStream getInputTemplate(Active target) throws MarshallingException {
        StringObject psw = MarshallingUtils.newStringObject("");
        StringObjectEditStyles.FieldStyle fs = StringObjectEditStyles.newFieldStyle(20);
        fs.setPassword(true);
        fs.setTitle("Password for "+udoc.getName());
        // The annotated object that annotate returns is what gets marshalled, so psw is reassigned
        // rather than left as the bare string.
        psw = (StringObject) fs.annotate(psw);
        return MarshallingUtils.createMarshallStream(psw);
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
        try {
            // Expects the stream made from the template after editing; input that does not
            // unmarshal to a StringObject fails the cast and is reported through the catch below.
            StringObject psw = (StringObject) UnmarshallFactory.newInstance().unmarshall(input);
            String user = udoc.getName();
            udoc.getSecuritySession().getIdentity(user).setPassword(psw.toString());
            BooleanObject res = MarshallingUtils.getTrue();
            Style st = new Style(); st.setTitle("Result"); st.setEditable(false);
            res = (BooleanObject) st.annotate(res);
            return MarshallingUtils.createMarshallStream(res);
        } catch (Exception e) {
            // Any failure, checked or runtime, reaches the caller wrapped in an
            // ExecutableActivityException.
            throw new ExecutableActivityException(e);
        }
    }

    public String getName() {
        return "Set Password";
    }

    public String getDescription() {
        return "Sets Password.";
    }

    public String getId() {
        return "com.ixnovia.security.setPassword";
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        // Two activities are equal when their ids match, whatever their classes, so any other
        // Activity reporting this id compares equal.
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
