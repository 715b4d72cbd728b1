/*
 * Holds the settings for a service whose class is LDAPAdminBridge: a directory URL, a bind user
 * and password, an authentication method, JNDI context and socket factory class names, a roles
 * root, lists of user roots and user RN attributes, and a namespace-to-property map. Setters fill
 * these values and getters hand them back to the service. Defaults apply when a setter is never
 * called: simple authentication, the JDK's LDAP context factory, the LDAPSSLSocketFactory class, a
 * fixed roles root, and cn and uid as user RNs. The executable-activity methods return null or
 * false, and autostart is always requested.
 */
package com.ixnovia.repository.impl.ldap;

import com.ixnovia.active.impl.AbstractServiceConfiguration;
import com.ixnovia.ldap.LDAPSSLSocketFactory;

public class LDAPAdminBridgeConfig
        extends AbstractServiceConfiguration {

    private java.lang.String psw;

    private java.lang.String user;

    private java.lang.String url;

    /**
     * JNDI authentication method name; it stays "simple" unless setAuthMethod changes it.
     */
    private java.lang.String auth = "simple";

    private java.lang.String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Stored as a class name, not an instance.
     */
    private java.lang.String socketFactory =
            LDAPSSLSocketFactory.class.getName();

    private java.lang.String rolesRoot =
            "ou=PlaantRoles,dc=vendor,dc=example";

    /**
     * Each setUsersRoot call appends one root, so the list keeps call order and also keeps
     * duplicates.
     */
    private java.util.List<String> usersRoots = new java.util.ArrayList<String>();

    
    /**
     * Configured user RN attributes. While this list is empty, getUserRNs returns defUserRNs
     * instead.
     */
    private java.util.List<String> userRNs = new java.util.ArrayList<String> ();
    private java.util.List<String> defUserRNs = new java.util.ArrayList<String> ();
    
    /**
     * Keyed by namespace, with the LDAP property name as the value, which is the reverse of
     * setNs2Prop's argument order.
     */
    private java.util.Map<String, String> ns2prop = new java.util.HashMap<String, String> ();


    /** Create a new LDAPAdminBridgeConfig object. */
    public LDAPAdminBridgeConfig() {
        super();
        // These fallback RNs are used only while no setUserRN call has added an RN.
        defUserRNs.add ("cn");
        defUserRNs.add ("uid");
    }

    @Override
    public String getServiceClass() {
        return LDAPAdminBridge.class.getName();
    }


    /**
     * Setter
     *
     * @param rolesRoot The rolesRoot to set.
     */
    public void setRolesRoot(java.lang.String rolesRoot) {
        this.rolesRoot = rolesRoot;
    }

    /**
     * Setter
     *
     * @param root The users root to add.
     */
    public void setUsersRoot(
            java.lang.String key,
            java.lang.String root) {
        // The key argument is ignored and only the root is kept, so two calls with the same key
        // add two roots.
        usersRoots.add(root);
    }

    public void setNs2Prop (String ldPropName, String namespace) {
        // The arguments come as property then namespace, but the map is keyed by namespace; a
        // second call for the same namespace replaces the earlier property.
        ns2prop.put (namespace, ldPropName);
    }
    
    /**
     * Setter
     *
     * @param rn The user RN to add.
     */
    public void setUserRN(
            java.lang.String key,
            java.lang.String rn) {
        // As in setUsersRoot, the key is dropped and each call appends, duplicates included.
        userRNs.add (rn);
    }

    
    /**
     * Setter
     *
     * @param user The user to set.
     */
    public void setUser(java.lang.String user) {
        this.user = user;
    }

    /**
     * Setter
     *
     * @param psw The password to set.
     */
    public void setPassword(java.lang.String psw) {
        this.psw = psw;
    }

    /**
     * Setter
     *
     * @param url The url to set.
     */
    public void setUrl(java.lang.String url) {
        this.url = url;
    }

    /**
     * Setter
     *
     * @param auth The auth to set.
     */
    public void setAuthMethod(java.lang.String auth) {
        this.auth = auth;
    }

    @Override
    public boolean getAutostart() {
        // Returns true whatever the settings are.
        return true;
    }

    /**
     * Setter
     *
     * @param fact The contextFactory to set.
     */
    public void setContextFactory(java.lang.String fact) {
        this.contextFactory = fact;
    }

    /**
     * Setter
     *
     * @param fact The socketFactory to set.
     */
    public void setSocketFactory(java.lang.String fact) {
        this.socketFactory = fact;
    }

    /**
     * Getter
     *
     * @return The password.
     */
    public String getPassword() {
        return this.psw;
    }

    /**
     * Getter
     *
     * @return The user.
     */
    public String getUser() {
        return this.user;
    }

    /**
     * Getter
     *
     * @return The url.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Getter
     *
     * @return The auth.
     */
    public String getAuthMethod() {
        return this.auth;
    }

    /**
     * Getter
     *
     * @return The contextFactory.
     */
    public String getContextFactory() {
        return this.contextFactory;
    }

    /**
     * Getter
     *
     * @return The socketFactory.
     */
    public String getSocketFactory() {
        return this.socketFactory;
    }

    /** 
     * Getter 
     * 
     * @return The usersRoots.
     */ 
    public java.util.List<String> getUsersRoots() {
        // Returns the field itself, so changes the caller makes to the list show up in this
        // configuration.
        return this.usersRoots;
    }


    /**
     * Getter
     *
     * @return The rolesRoot.
     */
    public String getRolesRoot() {
        return this.rolesRoot;
    }


    public java.lang.String getName() {
        return "LDAP Security Bridge";
    }

    public java.lang.String getDescription() {
        return "LDAP Security Bridge";
    }

    public java.lang.String getId() {
        // The id is the AdminBridge class name, not the name of this class or of LDAPAdminBridge.
        return com.ixnovia.repository.impl.AdminBridge.class.getName();
    }

    public java.io.InputStream getInputTemplate(com.ixnovia.active.Active target)
        throws com.ixnovia.active.ExecutableActivityException,
            com.ixnovia.marshalling.MarshallingException {
        // This method and the activity methods below do nothing: no template, no output, no input,
        // no marshalling and no tool.
        return null;
    }

    public java.io.InputStream execute(com.ixnovia.active.Active target,
        java.io.InputStream input)
        throws com.ixnovia.active.ExecutableActivityException,
            com.ixnovia.marshalling.MarshallingException {
        return null;
    }

    public boolean requiresInput(com.ixnovia.active.Active target) {
        return false;
    }

    public boolean producesOutput(com.ixnovia.active.Active target) {
        return false;
    }

    public boolean requiresMarshalling() {
        return false;
    }

    public com.ixnovia.active.ActivityTool getActivityTool(
            java.awt.Component parentComponent,
            com.ixnovia.active.ActivityEditor activityEditor) {
        return null;
    }

    public java.util.List<String> getUserRNs () {
        // Returns the defaults (cn, uid) until at least one RN is configured. In both cases the
        // caller gets the field itself, not a copy.
        return this.userRNs.isEmpty() ? defUserRNs : userRNs;
    }
    
    public java.util.Map<String, String> getNsMap () {
        // Returns the live map, keyed by namespace.
        return this.ns2prop;
    }

}
