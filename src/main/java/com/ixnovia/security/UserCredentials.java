/*
 * Holds the three strings a session is opened with, filled from the constructors, the setters or a
 * Properties object, and turns them into a marshalled element and back. marshallContent writes one
 * child per value, and the nested Factory takes the unmarshalled children back as constructor
 * arguments, so the two must agree on count and order.
 */
package com.ixnovia.security;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.repository.RepositoryHandler;

import java.io.Serializable;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The user name, password and role that a session is opened with; marshalled as the three
 * values in this order, NullObject standing for a missing one, and rebuilt by Factory.
 */
public class UserCredentials extends AbstractMarshalledObject implements Serializable {

    private String name;
    private String password;
    private String role;

    public UserCredentials() {
    }

    public UserCredentials(String name) {
        this(name, null, null);
    }

    public UserCredentials(String name, String password) {
        this(name, password, null);
    }

    public UserCredentials(String name, String password, String role) {
        this.name = name;
        this.password = password;
        this.role = role;
    }

    /**
     * Reads com.ixnovia.repository.user, .password and .role.
     */
    public UserCredentials(Properties props) {
        // Keys missing from the properties give null fields, which marshallContent later writes as
        // the null object.
        this(props.getProperty(RepositoryHandler.REPOSITORY_USER_KEY),
                props.getProperty(RepositoryHandler.REPOSITORY_PASSWORD_KEY),
                props.getProperty(RepositoryHandler.REPOSITORY_ROLE_KEY));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        // This order (name, password, role) is the order in which Factory.newObject reads args 0
        // to 2, so reordering one without the other swaps the fields.
        String[] values = {name, password, role};
        for (int i = 0; i < values.length; i++) {
            // A null value is written as the shared null object rather than as a string child, so
            // the factory can tell a missing value from a present one.
            parent.appendChild((values[i] == null ? (com.ixnovia.marshalling.Marshalled) MarshallingUtils.getNullObject()
                    : MarshallingUtils.newStringObject(values[i])).marshall(parent.getOwnerDocument(), table));
        }
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }

    public static class Factory extends AbstractObjectFactory {

        public Object newObject(String className, Object[] args) throws MarshallingException {
            // Any other count, such as a form with a fourth child, is rejected rather than partly
            // read.
            if (args.length != 3)
                throw new MarshallingException("Bad marshalled form");
            String[] values = new String[3];
            for (int i = 0; i < 3; i++) {
                // Anything that is not the null object becomes a string through toString.
                values[i] = args[i] instanceof NullObject ? null : args[i].toString();
            }
            return new UserCredentials(values[0], values[1], values[2]);
        }

        public String getDefaultClass() {
            return UserCredentials.class.getName();
        }
    }
}
