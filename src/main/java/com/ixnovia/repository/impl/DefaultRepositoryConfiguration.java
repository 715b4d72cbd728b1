/*
 * Holds one repository session's settings: session class, alias, credentials, document filter,
 * lookup paths, security memento, listener configurations keyed by index and service
 * configurations keyed by alias. Instances come from plain constructors, from copying another
 * RepositoryConfiguration, or from the XML marshalling framework. That framework uses the nested
 * Factory and the seven-argument constructor, whose parameters mirror the order that
 * marshallContent writes. Aliases and uuids are generated from one shared Random whenever none is
 * supplied.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.XMLSerializable;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.ListenerConfiguration;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.security.UserCredentials;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;

public class DefaultRepositoryConfiguration implements RepositoryConfiguration, Serializable, XMLSerializable {
    /**
     * Shared by all instances for both uuid and alias generation.
     */
    private static Random rnd = new Random();

    /**
     * Produces the decimal text of one random int, so it may be negative, e.g. "-42"; the lock on
     * rnd serialises callers.
     */
    private static String generateRandomUUID() {
        synchronized (rnd) {
            return "" + rnd.nextInt();
        }
    }

    protected String sessionClassName;
    protected String alias;

    /**
     * Defaults to a fresh object so setUser, setRole and setPassword work on a new instance.
     * Constructors that take credentials can replace it, including with null.
     */
    protected UserCredentials credentials = new UserCredentials();
    protected DocumentFilter filter;
    protected Vector lp;
    protected Object memento;
    /**
     * TreeMap keyed by Integer index, so getListenerConfigurations returns values in ascending
     * index order and a second config with the same index replaces the first.
     */
    protected Map listConfigs = new TreeMap();
    /**
     * Keyed by service alias; HashMap iteration order is unspecified, and an existing alias is
     * overwritten.
     */
    protected Map serviceConfigs = new HashMap();
    protected String version;
    protected boolean multiUserMode;
    /**
     * Filled from the field initializer on every construction path, including the XML one, since
     * no constructor restores a uuid.
     */
    protected String uuid = generateRandomUUID();
    protected String configVersion;
    protected String url;

    /**
     * A null alias is replaced by a generated "$n$" alias; credentials and filter are stored as
     * given, even if null.
     */
    public DefaultRepositoryConfiguration(final String alias, final UserCredentials credentials,
                                          final DocumentFilter filter) {
        this.alias = alias;
        if (alias == null) this.alias = generateRandomAlias();
        this.credentials = credentials;
        this.filter = filter;
    }

    /**
     * Copying constructor. It calls this() first, which generates an alias and advances the shared
     * counter even when the source supplies its own alias.
     */
    public DefaultRepositoryConfiguration(final RepositoryConfiguration config) {
        this();
        this.sessionClassName = config.getSessionClassName();
        if (config.getAlias() != null) this.alias = config.getAlias();
        if (alias == null) this.alias = generateRandomAlias();
        this.credentials = config.getCredentials();
        this.filter = config.getFilter();
        // Keeps whatever Vector the source returns, without copying it.
        this.lp = config.getLookupPaths();
        int i = 0;
        // Listener configs are renumbered 0..n-1 in the source's iteration order, so source
        // indices 2 and 5 become 0 and 1.
        for (final Iterator it = config.getListenerConfigurations().iterator(); it.hasNext(); ) {
            final ListenerConfiguration lc = (ListenerConfiguration) it.next();
            listConfigs.put(new Integer(i), lc);
            i++;
        }
        i = 0;
        // Re-keyed by each service's alias; if two share an alias the later one wins.
        for (final Iterator<ServiceConfiguration> it = config.getServiceConfigurations().iterator(); it.hasNext(); ) {
            final ServiceConfiguration sc = it.next();
            serviceConfigs.put(sc.getAlias(), sc);
            i++;
        }
        // The security memento, URL and uuid are not taken from the source; this instance keeps
        // its own uuid and a null memento and URL.
        this.multiUserMode = config.getMultiUserMode();
    }

    public DefaultRepositoryConfiguration() {
        this.alias = generateRandomAlias();
    }

    public String getSessionClassName() {
        return this.sessionClassName;
    }

    public void setSessionClassName(final String sessionClassName) {
        this.sessionClassName = sessionClassName;
    }

    public void setImpl(final String implClass) {
        setSessionClassName(implClass);
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setNick(final String nick) {
        setAlias(nick);
    }


    public void setCredentials(final UserCredentials uc) {
        this.credentials = uc;
    }

    public void setFilter(final DocumentFilter filter) {
        this.filter = filter;
    }

    /**
     * Casts without checking; a non-DocumentFilter argument raises ClassCastException.
     */
    public void setFilter(final Object filter) {
        this.filter = (DocumentFilter) filter;
    }

    public void setLookupPaths(final Vector lp) {
        this.lp = lp;
    }

    public String getAlias() {
        return this.alias;
    }

    public UserCredentials getCredentials() {
        return this.credentials;
    }

    public DocumentFilter getFilter() {
        return this.filter;
    }

    public Vector getLookupPaths() {
        return this.lp;
    }

    /**
     * Guards rndAliasCounter, which is shared by all instances.
     */
    private final static Object rndAliasCounterLock = new Object();
    private static int rndAliasCounter = -1;

    /**
     * The first call seeds the counter with a random value in 0..65535, and each call then
     * increments it. Starting from a seed of 100, successive aliases are "$101$", "$102$", and so
     * on, so aliases stay distinct within one JVM until the int wraps.
     */
    private String generateRandomAlias() {
        synchronized (rndAliasCounterLock) {
            final String prefix = "$";
            final String suffix = "$";
            if (rndAliasCounter == -1) rndAliasCounter = rnd.nextInt() & 0xFFFF;
            rndAliasCounter++;
            return prefix + java.lang.Integer.toString(rndAliasCounter) + suffix;
        }
    }


    public void setSecurityMemento(final Object memento) {
        this.memento = memento;
    }

    public Object getSecurityMemento() {
        return this.memento;
    }

    /**
     * Returns the map's live values view, ordered by index.
     */
    public java.util.Collection getListenerConfigurations() {
        return listConfigs.values();
    }

    /**
     * Linear scan in index order that returns the first config whose alias equals the argument, or
     * null if none does. A null alias argument throws NullPointerException.
     */
    public ListenerConfiguration getListenerConfiguration(final String alias) {
        final Iterator iterator = getListenerConfigurations().iterator();
        ListenerConfiguration lc;
        while (iterator.hasNext()) {
            lc = (ListenerConfiguration) iterator.next();
            if (alias.equals(lc.getAlias())) return lc;
        }
        return null;
    }

    /**
     * Stores the config under index, replacing any config already there.
     */
    public void addListenerConfiguration(final ListenerConfiguration config, final int index) {
        listConfigs.put(new Integer(index), config);
    }

    /**
     * Sets the alias before storing; on a DefaultListenerConfiguration this also renames its bean.
     * The config is filed under its own getIndex, so two configs left at the default index 0
     * overwrite each other.
     */
    public void setListeners(final String alias, final Object listConf) {
        final ListenerConfiguration lconf = (ListenerConfiguration) listConf;
        lconf.setAlias(alias);
        addListenerConfiguration(lconf, lconf.getIndex());
    }

    /**
     * Mutates the credentials object in place, as setRole and setPassword do. The change is seen
     * by anyone else holding it, and the call throws NullPointerException if credentials is null.
     */
    public void setUser(final String user) {
        this.credentials.setName(user);
    }

    public void setRole(final String role) {
        this.credentials.setRole(role);
    }

    public void setPassword(final String password) {
        this.credentials.setPassword(password);
    }

    /**
     * Object.clone makes a shallow copy: the clone shares the maps, the vector, the credentials
     * and the filter with this instance.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (final java.lang.CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    }

    public boolean getMultiUserMode() {
        return multiUserMode;
    }

    public void setMultiUserMode(final boolean multi) {
        multiUserMode = multi;
    }


    /**
     * Set repository's uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Writes seven children in a fixed order that matches the parameters of the seven-argument
     * constructor. Each child is preceded by an XML comment, and null fields become NullObject
     * markers so positions stay aligned. Service configurations, multi-user mode, uuid and URL are
     * not written.
     */
    protected void marshallContent(Element parent, InstanceTable table) throws com.ixnovia.marshalling.MarshallingException {
        marshallSessionClassName(parent, table);
        marshallSessionAlias(parent, table);
        marshallCredentials(parent, table);
        marshallFilter(parent, table);
        marshallLookupPath(parent, table);
        marshallMemento(parent, table);
        marshallListenerConfigs(parent, table);
    }

    /**
     * Rebuilds an instance from marshalled children. NullObject markers turn back into null, and
     * here a null alias is kept rather than replaced by a generated one. Lookup paths come back as
     * a Vector of strings, and listener configs are keyed by array position 0..n-1.
     */
    public DefaultRepositoryConfiguration(StringObject sessionClassName, Object alias,
                                          Object cred, Object filt, Object lookupPaths,
                                          Object mem, ArrayObject listConfs) {
        this.sessionClassName = sessionClassName.toString();
        this.alias = alias instanceof NullObject ? null : alias.toString();
        this.credentials = cred instanceof NullObject ? null : (UserCredentials) cred;
        this.filter = filt instanceof NullObject ? null : (DocumentFilter) filt;
        this.lp = lookupPaths instanceof NullObject ? null : new Vector(MarshallingUtils.toStringList((ArrayObject) lookupPaths));
        this.memento = mem instanceof NullObject ? null : mem;
        listConfs.getElements();
        for (int i = 0; i < listConfs.getElements().length; i++) {
            ListenerConfiguration conf = (ListenerConfiguration) listConfs.getElements()[i];
            listConfigs.put(new Integer(i), conf);
        }
    }

    private void marshallListenerConfigs(Element parent, InstanceTable table) throws MarshallingException {
        //listeners configuration
        parent.appendChild(parent.getOwnerDocument().createComment("Installed listeners configurations"));
        // Values are taken in ascending index order; the indices themselves are not written, so
        // reading back renumbers from 0.
        ListenerConfiguration[] confs = (ListenerConfiguration[]) listConfigs.values().toArray(new ListenerConfiguration[listConfigs.values().size()]);
        ArrayObject confsObj = MarshallingUtils.newArrayObject(ListenerConfiguration.class, 1, confs);
        parent.appendChild(confsObj.marshall(parent.getOwnerDocument(), table));
    }


    /**
     * A non-null memento must implement Marshalled or a MarshallingException is thrown; null is
     * written as a NullObject.
     */
    private void marshallMemento(Element parent, InstanceTable table) throws MarshallingException {
        //memento
        parent.appendChild(parent.getOwnerDocument().createComment("Session memento"));
        if (memento != null) {
            if (!(memento instanceof Marshalled)) throw new MarshallingException("Session memento is not a " + Marshalled.class.getName() + " instance");
            parent.appendChild(((Marshalled) memento).marshall(parent.getOwnerDocument(), table));
        } else {
            parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
        }
    }


    private void marshallLookupPath(Element parent, InstanceTable table) throws MarshallingException {
        //lookup paths
        parent.appendChild(parent.getOwnerDocument().createComment("Lookup paths"));
        if (lp != null) {
            parent.appendChild(MarshallingUtils.newArrayObject(lp).marshall(parent.getOwnerDocument(), table));
        } else {
            parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
        }
    }


    /**
     * Same rule as the memento: a non-Marshalled filter raises MarshallingException, and null
     * becomes a NullObject.
     */
    private void marshallFilter(Element parent, InstanceTable table) throws MarshallingException {
        //filter
        parent.appendChild(parent.getOwnerDocument().createComment("Document filter"));
        if (filter != null) {
            if (!(filter instanceof Marshalled)) throw new MarshallingException("Document filter is not a " + Marshalled.class.getName() + " instance");
            parent.appendChild(((Marshalled) filter).marshall(parent.getOwnerDocument(), table));
        } else {
            parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
        }
    }


    /**
     * Unlike the filter and memento, credentials are cast to Marshalled without a check, so a
     * failure surfaces as ClassCastException.
     */
    private void marshallCredentials(Element parent, InstanceTable table) throws MarshallingException {
        //credentials
        parent.appendChild(parent.getOwnerDocument().createComment("User credentials"));
        if (credentials != null) {
            parent.appendChild(((Marshalled) credentials).marshall(parent.getOwnerDocument(), table));
        } else {
            parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
        }
    }


    private void marshallSessionAlias(Element parent, InstanceTable table) throws MarshallingException {
        //session alias
        parent.appendChild(parent.getOwnerDocument().createComment("Session alias"));
        if (alias != null) {
            parent.appendChild(MarshallingUtils.newStringObject(alias).marshall(parent.getOwnerDocument(), table));
        } else {
            parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
        }
    }


    private void marshallSessionClassName(Element parent, InstanceTable table) throws MarshallingException {
        //session class name
        parent.appendChild(parent.getOwnerDocument().createComment("Repository class name"));
        parent.appendChild(MarshallingUtils.newStringObject(sessionClassName).marshall(parent.getOwnerDocument(), table));
    }

    /**
     * Points the marshalling framework at the nested Factory.
     */
    public Class getObjectFactoryClass() {
        return getFactoryClass();
    }

    public static Class getFactoryClass() {
        return Factory.class;
    }


    /**
     * Factory that always builds a DefaultRepositoryConfiguration, whatever class name it is asked
     * for, passing the unmarshalled arguments through to the superclass.
     */
    public static class Factory extends AbstractMarshalledObject.Factory {

        public Factory() {
        }

        public Object newObject(final String className, final Object[] args) throws MarshallingException {
            return super.newObject(DefaultRepositoryConfiguration.class.getName(), args);
        }

        public String getDefaultClass() {
            return DefaultRepositoryConfiguration.class.getName();
        }

        /**
         * No object editor exists for this type; any request throws UnsupportedOperationException.
         */
        public ObjectEditor newDefaultEditor(final String className, final Object object, final Modifier modifier) throws ObjectEditorException {
            throw new java.lang.UnsupportedOperationException("unsupported");
        }
    }


    /**
     * Sets the service alias before storing, so the map key and the service's own alias agree; an
     * existing entry with that alias is replaced.
     */
    public void setServices(final String ident, final Object serviceConf) {
        ServiceConfiguration config = (ServiceConfiguration) serviceConf;
        config.setAlias(ident);
        addServiceConfiguration(config);
    }

    public void addServiceConfiguration(final ServiceConfiguration config) {
        serviceConfigs.put(config.getAlias(), config);
    }

    public java.util.Collection getServiceConfigurations() {
        return serviceConfigs.values();
    }

    /**
     * Returns null when no service has that alias.
     */
    public ServiceConfiguration getServiceConfiguration(final String alias) {
        return (ServiceConfiguration)serviceConfigs.get(alias);
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setConfigVersion(String v) {
    }

}
