/*
 * Edits a user's free-form properties as plain properties text instead of marshalled objects,
 * which is why requiresMarshalling answers false. getInputTemplate reads the properties stored for
 * the document under the security config names. When nothing is stored, it falls back to first
 * name, last name and email keys with empty values. It then writes them in properties format, runs
 * them through NativeToAscii and strips carriage returns. execute runs the edited text back
 * through the converter, loads it into a Properties, writes it under the same names and answers
 * with the bytes of OK.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.Role;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.NativeToAscii;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class SetUserSpecificPropertiesActivity implements ExecutableActivity {

    public SetUserSpecificPropertiesActivity(RepositoryDocument udoc) {
        this.udoc = udoc;
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return null;
    }

    /**
     * Drops every carriage-return byte, so line endings come out as bare line feeds; for example
     * the bytes a, 13, 10, b become a, 10, b.
     */
    private byte[] filter0x0d(byte[] bytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i=0;i<bytes.length;i++) {
            if (bytes[i] != 13) {
                bos.write(bytes[i]);
            }
        }
        bos.close();
        return bos.toByteArray();
    }

    public InputStream getInputTemplate(Active target) throws ExecutableActivityException {
        try {
            Properties userProps = RepositoryUtils.readProperties(udoc, "com.ixnovia.security.config", "com.ixnovia.security.Properties");
            if (userProps==null) {
                userProps = new Properties();
            }
            // A null result and an empty one both end here, so a user with nothing stored is
            // offered the three name and email keys to fill in.
            if (userProps.isEmpty()) {
                userProps = new Properties();
                userProps.setProperty("com.ixnovia.security.identity.first_name", "");
                userProps.setProperty("com.ixnovia.security.identity.last_name", "");
                userProps.setProperty("com.ixnovia.security.identity.email", "");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            userProps.store(bos, null);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            bos = new ByteArrayOutputStream();
            // The text is converted once more before carriage returns are stripped; execute runs
            // the same converter with the last argument false on the way back.
            NativeToAscii.convert(bis, bos, null, true);
            bis = new ByteArrayInputStream(filter0x0d(bos.toByteArray()));
            return bis;
        } catch (IOException e) {
            Log.err(e);
            throw new ExecutableActivityException(e);
        } catch (XMLProperties.TraumaBase trauma) {
            // The XMLProperties trauma is rethrown as a Runtime instance bound to it, without
            // being logged, unlike the IOException path above.
            throw trauma.new Runtime();
        }
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            NativeToAscii.convert(input, bos, null, false);
            byte[] bytes = bos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            Properties props = new Properties();
            props.load(bis);
            // Only the properties parsed from the input are passed on; nothing from the earlier
            // stored set is merged in here.
            RepositoryUtils.writeProperties(udoc, "com.ixnovia.security.config", "com.ixnovia.security.Properties", props);
            return new ByteArrayInputStream("OK".getBytes());
        } catch (Exception e) {
            throw new ExecutableActivityException(e);
        }
    }

    public String getName() {
        return "Set Properties";
    }

    public String getDescription() {
        return "Allows setting various user's specific properties.";
    }

    public String getId() {
        return "com.ixnovia.security.setUserSpecificProperties";
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object obj) {
        if (obj instanceof Activity && ((Activity)obj).getId().equals(getId())) {
            return true;
        }
        return false;
    }

    public boolean requiresInput(Active target) {
        return true;
    }

    public boolean requiresMarshalling() {
        return false;
    }

    public boolean producesOutput(Active target) {
        return true;
    }

    /**
     * getAssociatedRoles answers a new empty set on each call, while isAssociated below answers
     * true for any role.
     */
    public Set getAssociatedRoles() {
        return new HashSet();
    }

    public boolean isAssociated(Role role) {
        return true;
    }

    private RepositoryDocument udoc;
}
