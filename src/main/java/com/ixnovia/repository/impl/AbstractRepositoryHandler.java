/*
 * Provides the shared base for repository sessions. The constructor builds services and listeners
 * from a RepositoryConfiguration by reflection, then either logs in or restores a security
 * memento, and finally tells listeners that initialisation is done. Subclasses supply the root
 * folder, and path resolution, creation and deletion all build on it, while this class tracks the
 * current folder and document, lookup paths and variables. Every listener notification runs inside
 * privileged mode, which is tracked per thread by a nested counter in privilegedThreads, so each
 * switcher's enter and leave must balance. Several notifications feed each listener's return value
 * into the next, so listeners can rewrite child lookups, child maps, activity sets and names.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.ActiveContainerAdministrator;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.Browser;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchServiceException;
import com.ixnovia.active.Service;
import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.DivertStreamManager;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.ListenerConfiguration;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionException;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionListener;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.SecuritySessionException;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.security.impl.SecuritySessionImpl;
import com.ixnovia.statemachine.StateMachineSessionException;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.CallStack;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Two sessions are equal when their configuration UUIDs are equal, and hashCode uses the same
 * UUID, so two handlers built from configurations with the same UUID are treated as one key in
 * maps and sets.
 */
public abstract class AbstractRepositoryHandler extends SecuritySessionImpl  implements RepositoryHandler
{
    protected final Map stackCache = new HashMap();

    /**
     * Set lazily to the root folder by getCurrentDocument or getCurrentFolder. setCurrentFolder
     * sets it to the chosen folder or to the chosen plain document.
     */
    protected RepositoryDocument currentDocument;
    /**
     * Holds either a folder that was chosen directly or the parent of a chosen document, and is
     * never set to a plain document.
     */
    protected RepositoryFolder currentFolder;

    /**
     * Both this field and parentRepository are assigned only by entered, and parentRepository is
     * the fallback used by getVariable.
     */
    protected RepositorySessionGroup group;
    protected RepositoryHandler parentRepository;
    /**
     * Stays empty unless the constructor finds a URL in the configuration. setBaseURL can replace
     * it later without changing url.
     */
    protected String baseURL="";

    /**
     * Keyed by each service's own id, so a later configuration with the same id replaces the
     * earlier service.
     */
    protected final Map services =new HashMap();
    /**
     * getDocument tries these in insertion order when a relative path is not found in the current
     * folder. Duplicates are allowed.
     */
    protected final Vector lookupPaths;
    /**
     * Holds values local to this session. Names that are absent here are looked up in
     * parentRepository.
     */
    protected final Map variables = new HashMap();
    private final DocumentFilter filter;

    /**
     * Built once in the constructor from the configured URL, with this handler passed to the
     * stream handler. It is null when no URL is configured.
     */
    private final URL url;
    protected RepositoryConfiguration config;

    /**
     * Order matters here: services and listeners are registered before login or memento restore,
     * and fireInitDone runs last. The hooks addServicesInternal, addListenersInternal,
     * onInitFailed and initDone all run from this constructor, before any subclass constructor
     * body, so subclass fields assigned in those bodies are still unset when the hooks run.
     */
    public AbstractRepositoryHandler(final RepositoryConfiguration config, final RepositoryAdministrator admin) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException
    {
        // The superclass gets the administrator and the configuration's multi-user mode first.
        // Field initialisers, including privilegedThreads, run after this call and before the try
        // block.
        super(admin, config.getMultiUserMode());
        try
        {
            this.config = config;
            filter = this.config .getFilter();
            // A null lookup path vector is replaced with an empty one, so getDocument and the
            // lookup path methods never see null.
            final Vector lp = this.config .getLookupPaths();
            if (lp == null)
                lookupPaths = new Vector();
            else
                lookupPaths = lp;

            setAlias(this.config.getAlias());

            // Each service is constructed by reflection, and any failure surfaces as a
            // RuntimeException that reaches the Throwable handler below.
            final Collection serviceConfs = this.config .getServiceConfigurations();
            for (Iterator iterator = serviceConfs.iterator(); iterator.hasNext();)
            {
                final ServiceConfiguration sconf = (ServiceConfiguration) iterator.next();
                addServiceFromConfig(sconf);
            }
            // Subclass hook for services that are not in the configuration. It runs after the
            // configured ones, so it can replace a configured service by using the same id.
            addServicesInternal();

            final Collection listConfs = this.config .getListenerConfigurations();
            for (Iterator iterator = listConfs.iterator(); iterator.hasNext();)
            {
                final ListenerConfiguration lconf = (ListenerConfiguration) iterator.next();
                addListenerFromConfig(lconf);
            }
            // Subclass hook for extra listeners, run after the configured listeners have been
            // added.
            addListenersInternal();
            // Security setup is skipped when the constructing thread is already marked privileged
            // in privilegedThreads.
            if (!isPrivilegedMode())
            {
                final UserCredentials uc = config.getCredentials();
                admin.initialize(this, uc, createSwitcher());
                if (this.config.getSecurityMemento() != null)
                {
                    // The memento is restored in privileged mode. leave sits in finally, so the
                    // thread's counter returns to its earlier value even if setMemento throws.
                    final PrivilegedModeSwitcher sw = createSwitcher();
                    sw.enter();
                    try
                    {
                        setMemento(this.config.getSecurityMemento());
                    }
                    finally
                    {
                        sw.leave();
                    }
                }
                else
                {
                    // Without a memento, the configured credentials are used to log in.
                    login(uc);
                }
            }
            // When a URL is configured, it seeds both baseURL and the url field.
            if (config.getURL() != null)
            {
                baseURL = config.getURL();
                url = InternalDocumentURLStreamHandler.createURL(config.getURL(), this);
            }
            else
                url = null;
            // Reached only when every step above succeeded, and tells listeners the handler is
            // ready.
            fireInitDone();
        }
        catch (SecuritySessionContainerAdministratorException e)
        {
            // The three declared checked exceptions are passed to onInitFailed and then rethrown
            // unchanged.
            onInitFailed(e);
            throw e;
        }
        catch (NoSuchUserException e)
        {
            onInitFailed(e);
            throw e;
        }
        catch (NoSuchRoleException e)
        {
            onInitFailed(e);
            throw e;
        }
        catch (Throwable t)
        {
            // Any other Throwable is rethrown as is when it is unchecked, or wrapped in a
            // RuntimeException otherwise. The finally block runs onInitFailed before that
            // exception leaves the constructor.
            try
            {
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                if (t instanceof Error)
                    throw (Error) t;
                throw new RuntimeException(t);
            }
            finally
            {
                onInitFailed(t);
            }
        }
    }

    /**
     * Hook that receives the failure when construction throws. It is empty here.
     */
    protected void onInitFailed(Throwable t)
    {

    }

    /**
     * The listener class needs a public constructor taking (RepositoryHandler,
     * ListenerConfigurator), which receives this handler and the configuration bean. Any
     * reflection failure, including an exception thrown by that constructor, is wrapped in a
     * RuntimeException.
     */
    void addListenerFromConfig(ListenerConfiguration lconf)
    {
        try
        {
            final Class lc = Class.forName(lconf.getListenerClass());
            final Constructor constr = lc.getConstructor(new Class[]
                            {RepositoryHandler.class, ListenerConfigurator.class});
            addListener((RepositorySessionListener) constr.newInstance(new Object[]
                            {this, lconf.getConfigBean()}));

        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
    }

    
    
    /**
     * The service class needs a public constructor taking (ActiveSession, ServiceConfiguration).
     * The new service is stored under its own getId(), so a duplicate id overwrites the earlier
     * entry.
     */
    void addServiceFromConfig(ServiceConfiguration sconf)
    {
        try
        {
            final Class sc = Class.forName(sconf.getServiceClass());
            final Constructor constr = sc.getConstructor(new Class[]
                    {ActiveSession.class, ServiceConfiguration.class});
            final Service service = (Service) constr.newInstance(new Object[]
                    {this, sconf});
            services.put(service.getId(), service);

        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new array in HashMap iteration order, so callers can change the array without
     * touching services.
     */
    public Service[] getServices()
    {
        return (Service[]) services.values().toArray(new Service[services.values().size()]);
    }

    public boolean hasServiceById(final String sid)
    {
        return services.containsKey(sid);
    }

    /**
     * Searches linearly by alias. If two services share an alias, HashMap order decides which one
     * is returned. Returns null when nothing matches, and a null alias throws
     * NullPointerException.
     */
    public Service getService(String alias)
    {
        for (Iterator iterator = services.values().iterator(); iterator.hasNext();)
        {
            final Service service = (Service) iterator.next();
            if (alias.equals(service.getAlias()))
                return service;
        }
        return null;
    }

    /**
     * Unlike getService, a missing id throws NoSuchServiceException instead of returning null.
     */
    public Service getServiceById(final String sid) throws NoSuchServiceException
    {
        final Service s = (Service) services.get(sid);
        if (s == null)
            throw new NoSuchServiceException(sid);
        else return s;
    }

    /**
     * Subclass hook that the constructor runs after the configured listeners are added.
     */
    protected void addListenersInternal()
    {

    }

    /**
     * Subclass hook that the constructor runs after the configured services are added.
     */
    protected void addServicesInternal()
    {

    }

    public DocumentFilter getFilter()
    {
        return filter;
    }

    /**
     * Any ActiveSession with an equal UUID counts as equal, even one of another class.
     * setCurrentFolder relies on this to check that a document belongs to this handler.
     */
    public boolean equals(Object obj)
    {
        if ((obj instanceof ActiveSession) == false)
            return false;
        final Object uuid2 = ((ActiveSession) obj).getUUID();
        return getUUID().equals(uuid2);
    }

    /**
     * Read from the configuration on each call, and used by equals, hashCode and toString.
     */
    public Object getUUID()
    {
        return config.getUuid();
    }

    public ActiveContainerAdministrator getContainerAdministrator()
    {
        return super.getContainerAdministrator();
    }

    /**
     * Uses the same UUID as equals, so equal sessions have equal hash codes.
     */
    public int hashCode()
    {
        return getUUID().hashCode();
    }

    /**
     * Tells each enabled RepositorySessionListener that this handler is closing and skips other
     * ActiveSessionListener types. leave is in finally, so an exception from a listener still
     * balances the privileged count, but the listeners after it are not called.
     */
    protected void fireOnClose()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.closing(this);
                }
            }
        }
        finally
        {
            pms.leave();
        }

    }

    /**
     * Uses the same privileged dispatch as fireOnClose and passes the document, namespace and
     * value to each repository listener in turn.
     */
    protected void fireAnnotationSet(final RepositoryDocument doc, final String ns,
                                     final Object value)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.annotationSet(doc, ns, value);
                }
            }
        }
        finally
        {
            pms.leave();
        }

    }

    /**
     * Same dispatch as fireAnnotationSet, but with no value.
     */
    protected void fireAnnotationUnset(final RepositoryDocument doc, final String ns)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.annotationUnset(doc, ns);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Listeners receive the DivertStreamManager together with the document being written.
     */
    protected void fireBeginWrite(final RepositoryDocument document,
                                  final DivertStreamManager divertMan)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.beginWrite(document, divertMan);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    protected void fireEndWrite(final RepositoryDocument document)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.endWrite(document);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Fired by setCurrentFolder and setCurrentDocument after the fields are updated, so listeners
     * read the new values through this handler.
     */
    protected void fireOnCurrentDocumentChanged()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.currentDocumentChange(this);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Fired by setCurrentFolder before the document change event.
     */
    protected void fireOnCurrentFolderChanged()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.currentFolderChange(this);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    protected void fireOnDocumentAdded(final RepositoryDocument doc)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.documentAdded(doc);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Listeners get the document itself here, whereas fireAfterDocumentRemoved carries only the
     * parent folder and the name.
     */
    protected void fireBeforeDocumentRemoved(RepositoryDocument doc)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.beforeDocumentRemoved(doc);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

     protected void fireAfterDocumentRemoved(final RepositoryFolder parent, final String name)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener repositorySessionListener = (RepositorySessionListener) l;
                    repositorySessionListener.afterDocumentRemoved(parent, name);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * On first use, both the current document and the current folder fall back to the root folder,
     * which the subclass supplies.
     */
    public synchronized RepositoryDocument getCurrentDocument()
    {
        if (currentDocument == null)
        {
            currentDocument = getRootFolder();
            currentFolder = getRootFolder();
        }
        return currentDocument;
    }

    /**
     * Uses the same fallback as getCurrentDocument, and also resets currentDocument to the root
     * when currentFolder is null.
     */
    public RepositoryFolder getCurrentFolder()
    {
        if (currentFolder == null)
        {
            currentDocument = getRootFolder();
            currentFolder = getRootFolder();
        }
        return currentFolder;
    }

    /**
     * doc must belong to this handler under UUID equality, otherwise IllegalStateException is
     * thrown. A folder becomes both the current folder and the current document, while a plain
     * document makes its parent the current folder and itself the current document. Both change
     * events fire and the previous folder is returned. An IOException from getParentDocument
     * becomes a RuntimeException that carries only its message.
     */
    public synchronized RepositoryDocument setCurrentFolder(RepositoryDocument doc)
            throws IllegalArgumentException
    {
        try
        {
            if (!equals(doc.getRepositoryHandler()))
                throw new IllegalStateException("No such document in the repository");
            final RepositoryFolder old = currentFolder;
            if (doc instanceof RepositoryFolder)
            {
                currentFolder = (RepositoryFolder) doc;
                currentDocument = currentFolder;
            }
            else
            {
                currentFolder = doc.getParentDocument();
                currentDocument = doc;
            }
            fireOnCurrentFolderChanged();
            fireOnCurrentDocumentChanged();
            return old;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Resolves the path with getDocument, so lookup paths apply. A missing path logs a warning and
     * falls back to the root instead of failing: for example, a name found nowhere makes the root
     * both the current folder and the current document.
     */
    public RepositoryDocument setCurrentFolder(String path)
    {
        try
        {
            final RepositoryDocument doc = getDocument(path);
            if (doc != null)
                return setCurrentFolder(doc);
            Log.warn("Folder " + path + " does not exist. Current folder set to repository root.");
            return setCurrentFolder(getRootFolder());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * If doc is neither the current folder nor a child of it, the current folder first moves to
     * doc's parent, or to doc itself when it has no parent. Example: with current folder /a and
     * doc /b/c.txt, the parent /b differs from /a and doc is not /a, so setCurrentFolder(/b) runs
     * and fires both events. currentDocument then becomes /b/c.txt and one more document change
     * fires.
     */
    public synchronized RepositoryDocument setCurrentDocument(RepositoryDocument doc)
    {
        if (doc == null)
            throw new IllegalStateException("No such document in the repository");
        try
        {
            if ((currentFolder == null || !currentFolder.equals((doc.getParentDocument())))
                    && !doc.equals(currentFolder))
            {
                final RepositoryFolder parent = doc.getParentDocument();
                setCurrentFolder(parent == null ? doc : parent);
            }
            final RepositoryDocument old = currentDocument;
            currentDocument = doc;
            fireOnCurrentDocumentChanged();
            return old;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * A missing path falls back to the root with a warning. An IOException is logged and rethrown
     * as IllegalArgumentException.
     */
    public RepositoryDocument setCurrentDocument(String path) throws IllegalArgumentException
    {
        try
        {
            final RepositoryDocument doc = getDocument(path);
            if (doc != null)
                return setCurrentDocument(doc);
            Log.warn("Document " + path + " does not exist. Current document set to repository root.");
            return setCurrentDocument(getRootFolder());
        }
        catch (IOException e)
        {
            Log.err(e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public RepositorySessionGroup getGroup()
    {
        return group;
    }

    /**
     * Closing only notifies listeners and releases nothing held by this class.
     */
    public void close()
    {
        fireOnClose();
    }

    /**
     * Records the group and the parent handler. The parent lets getVariable inherit values from
     * it.
     */
    public void entered(RepositorySessionGroup group, RepositoryHandler parent)
    {
        this.group = group;
        parentRepository = parent;
    }

    public RepositoryHandler getParentRepository()
    {
        return parentRepository;
    }

    public String toString()
    {
        return getAlias() + " (uuid=" + getUUID() + ")";
    }

    public void addLookupPath(final String path)
    {
        lookupPaths.add(path);
    }

    /**
     * Splits on ';' with StringTokenizer, which drops empty tokens, so 'lib;;/shared' adds 'lib'
     * and '/shared'.
     */
    public void addLookupPaths(final String paths)
    {
        final StringTokenizer tokenizer = new StringTokenizer(paths, ";");
        while (tokenizer.hasMoreTokens())
        {
            final String path = tokenizer.nextToken();
            addLookupPath(path);
        }
    }

    /**
     * Vector.remove deletes only the first equal entry and returns whether one was found.
     */
    public boolean removeLookupPath(final String path)
    {
        return lookupPaths.remove(path);
    }

    /**
     * Returns a copy in search order.
     */
    public String[] getLookupPaths()
    {
        return (String[]) lookupPaths.toArray(new String[lookupPaths.size()]);
    }

    public void setVariable(final String name, final Object value)
    {
        variables.put(name, value);
    }

    /**
     * A name mapped locally, even to null, hides the parent's value. Only an absent name walks up
     * the parent chain, which ends in null.
     */
    public Object getVariable(final String name)
    {
        if (variables.containsKey(name))
            return variables.get(name);
        if (parentRepository != null)
            return parentRepository.getVariable(name);
        return null;
    }

    /**
     * Casts the superclass's container administrator. The constructor passed a
     * RepositoryAdministrator to super.
     */
    public RepositoryAdministrator getRepositoryAdministrator()
    {
        return (RepositoryAdministrator) getContainerAdministrator();
    }

    /**
     * The listener registered under alias must be a RepositorySessionListener, otherwise the cast
     * throws ClassCastException.
     */
    public RepositorySessionListener getRepositoryListener(String alias)
    {
        return (RepositorySessionListener) getListener(alias);
    }

    public URL getUrl()
    {
        return url;
    }

    public RepositoryConfiguration getConfiguration()
    {
        return config;
    }

    /**
     * The id is treated as a path through toString, so the current folder and lookup paths apply,
     * and a null id throws NullPointerException.
     */
    public RepositoryDocument getDocumentById(final Object id) throws IOException,
            NoSuchActiveException
    {
        return getDocument(id.toString());
    }

    /**
     * An empty path means the current document, and a leading '/' means the root. A relative path
     * is tried in the current folder first. Example: if 'x.js' is missing from the current folder
     * and the lookup paths are 'lib' and '/shared', it is tried as 'lib/x.js' from the current
     * folder, then as 'shared/x.js' from the root. Returns null when nothing matches.
     */
    public RepositoryDocument getDocument(String path) throws IOException
    {
        if ("".equals(path))
            return getCurrentDocument();

        if (path.startsWith("/"))
            return getRootFolder().getDocument(path.substring(1));

        RepositoryDocument doc = getCurrentFolder().getDocument(path);

        if (doc != null)
            return doc;
        else
        {
            // Each lookup path is joined with a "/", for example "lib" plus "x.js" becomes
            // "lib/x.js". The result is then resolved from the root when the lookup path starts
            // with "/", and otherwise against the current folder only, without applying the
            // lookup paths again.
            for (Iterator iterator = lookupPaths.iterator(); iterator.hasNext();)
            {
                String s = (String) iterator.next();
                // Reads the last character, so every lookup path entry must be non-empty.
                if (s.charAt(s.length() - 1) != '/')
                    s = s + '/';

                final String p = s + path;
                doc = p.startsWith("/") ? getRootFolder().getDocument(p.substring(1)) : getCurrentFolder().getDocument(p);
                if (doc != null)
                    return doc;
            }
        }
        return null;
    }

    /**
     * A missing path or a plain document gives an empty array rather than null.
     */
    public RepositoryDocument[] getDocuments(String path) throws IOException
    {
        final RepositoryDocument doc = getDocument(path);
        if (doc instanceof RepositoryFolder)
            return ((RepositoryFolder) doc).getDocuments();
        return new RepositoryDocument[0];
    }

    /**
     * The path is always passed to the root folder, whatever the current folder is.
     */
    public RepositoryDocument createDocument(String path) throws IOException
    {
        return getRootFolder().createDocument(path);
    }



    /**
     * Like createDocument, the path is resolved by the root folder.
     */
    public RepositoryFolder createFolder(String path) throws IOException
    {
        return getRootFolder().createFolder(path);
    }

    /**
     * The existence check uses getDocument, which resolves a relative path against the current
     * folder and lookup paths, while creation goes through the root folder. If the document found
     * is not a folder, the cast throws ClassCastException.
     */
    public RepositoryFolder createFolder(String path, boolean tryGetFirst) throws IOException
    {
        if (tryGetFirst)
        {
            final RepositoryDocument doc = getDocument(path);
            if (doc != null)
                return (RepositoryFolder) doc;
        }
        return createFolder(path);
    }

    /**
     * Returns any existing document that getDocument finds, whether it is a folder or not.
     */
    public RepositoryDocument createDocument(String path, boolean tryGetFirst) throws IOException
    {
        if (tryGetFirst)
        {
            final RepositoryDocument doc = getDocument(path);
            if (doc != null)
                return doc;
        }
        return createDocument(path);
    }

    /**
     * The root has no parent and is rejected with an IOException. Otherwise removal is delegated
     * to the parent folder.
     */
    public void deleteDocument(final RepositoryDocument document) throws IOException
    {
        final RepositoryFolder parent = document.getParentDocument();
        if (parent == null)
            throw new IOException("Cannot delete the repository root.");
        parent.deleteDocument(document);
    }


    public String getBaseURL()
    {
        return baseURL;
    }

    public void setBaseURL(String url)
    {
        baseURL = url;
    }

    /**
     * Looks up a DocumentLink through a JNDI InitialContext and asks it for a session with null
     * arguments. Naming and security failures are wrapped in RuntimeException.
     */
    public static RepositoryHandler getDefaultHandler()
    {
        try
        {
            final InitialContext initCtx = new InitialContext();
            final DocumentLink linkHandler = (DocumentLink) initCtx.lookup("rep/PTDocLink");
            return linkHandler.createSession(null, null);
        }
        catch (NamingException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchRoleException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchUserException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Subclasses may supply another switcher. The default one counts entries in privilegedThreads.
     */
    protected PrivilegedModeSwitcher createSwitcher()
    {
        return new DefaultPrivilegedModeSwitcher();
    }

    /**
     * True while the current thread has an enter on the default switcher that has not yet been
     * matched by a leave.
     */
    boolean isPrivilegedMode()
    {
        return privilegedThreads.containsKey(Thread.currentThread());
    }

    public SecuritySubject createSubject(String id, StateMachine model)
            throws SecuritySessionException
    {
        throw new UnsupportedOperationException("todo");
    }

    public com.ixnovia.statemachine.StateMachine createMachine(StateMachine model, String smid)
            throws StateMachineSessionException
    {
        return createSubject(smid, model);
    }

    /**
     * Resolves the id through getDocumentById, so a missing document yields null. An IOException
     * becomes a RepositorySessionException.
     */
    public Active getActive(Object id) throws NoSuchActiveException
    {
        try
        {
            return getDocumentById(id);
        }
        catch (IOException e)
        {
            throw new RepositorySessionException(e);
        }
    }

    /**
     * Only RepositoryDocumentConfiguration is accepted. A full path starting with '/' is created
     * from the root and any other from the current folder, and an IOException becomes a
     * RepositorySessionException.
     */
    public Active create(ActiveConfiguration config) throws ActiveSessionException
    {
        try
        {
            if (config instanceof RepositoryDocumentConfiguration == false)
                throw new UnsupportedOperationException("Unsupported atm");
            final RepositoryDocumentConfiguration rdc = (RepositoryDocumentConfiguration) config;
            if (rdc.getFullPath().startsWith("/"))
                return getRootFolder().create(rdc);
            return getCurrentFolder().create(rdc);
        }
        catch (IOException e)
        {
            throw new RepositorySessionException(e);
        }
    }

    /**
     * active must be a RepositoryDocument. Trying to delete the root surfaces as a
     * RepositorySessionException.
     */
    public void remove(Active active) throws ActiveSessionException
    {
        try
        {
            deleteDocument((RepositoryDocument) active);
        }
        catch (IOException e)
        {
            throw new RepositorySessionException(e);
        }
    }

    /**
     * Goes through setCurrentDocument, so the current folder may move to the document's parent.
     */
    public void setCurrent(Active current) throws ActiveSessionException
    {
        setCurrentDocument((RepositoryDocument) current);
    }

    public Active getCurrent()
    {
        return getCurrentDocument();
    }

    /**
     * Walks the whole tree from the root rather than the current folder. Each folder is passed to
     * the browser before its children, giving depth-first order with parents first, and plain
     * documents are passed without descending. The same data object reaches every visit.
     */
    public void browse(final Browser browser, Object data)
    {
        getRootFolder().accept(new RepositoryVisitor()
        {
            public void visit(RepositoryDocument doc, Object data)
            {
                browser.visit(doc, data);

            }

            public void visit(RepositoryFolder folder, Object data)
            {
                browser.visit(folder, data);
                folder.acceptChildren(this, data);
            }
        }, data);
    }

    /**
     * Counts how deeply each thread is nested in privileged mode. A thread has an entry only while
     * its count is above zero.
     */
    private Map privilegedThreads = Collections.synchronizedMap(new HashMap());
    /**
     * Holds the child paths whose onGetChild dispatch is under way, and is used to stop recursion.
     */
    private CallStack pendingOnGetChildCalls = CallStack.newInstance();
    private CallStack pendingOnGetChildrenCalls = CallStack.newInstance();


    /**
     * Listeners are chained: each receives the previous one's result as doc, and the last result
     * is returned, so a listener can replace or hide a child. The path comes from constructPath,
     * so folder must be an AbstractFolder.
     */
    protected RepositoryDocument fireOnGetChild(RepositoryFolder folder, String childName,
                                                RepositoryDocument doc)
    {
        final String path = constructPath((AbstractFolder) folder, childName);
        // A path already on the stack means a listener asked for the same child during this
        // dispatch. doc is returned unchanged so the lookup does not recurse.
        if (pendingOnGetChildCalls.contains(path))
            return doc;
        pendingOnGetChildCalls.enter(path);
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    doc = listener.onGetChild(folder, childName, doc);
                }
            }
            return doc;
        }
        finally
        {
            pms.leave();
            // Runs in finally after privileged mode ends, so an exception from a listener still
            // pops the path.
            pendingOnGetChildCalls.leave();
        }
    }

    /**
     * Uses the same chaining and recursion guard as fireOnGetChild, keyed by folder.getPath().
     * Each listener may return a different map for the next one.
     */
    protected Map fireOnGetChildren(RepositoryFolder folder, Map docs)
    {
        String path = folder.getPath();
        if (pendingOnGetChildrenCalls.contains(path))
            return docs;
        pendingOnGetChildrenCalls.enter(path);
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    docs = listener.onGetChildren(folder, docs);
                }
            }
            return docs;
        }
        finally
        {
            pms.leave();
            pendingOnGetChildrenCalls.leave();
        }
    }

    /**
     * Chained the same way: the set one listener returns is the input to the next. There is no
     * recursion guard here.
     */
    protected Set fireOnGetActivities(RepositoryDocument doc, Set activities)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    activities = listener.onGetActivities(doc, activities);
                }
            }
            return activities;
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Listeners hear onInitialized before the initDone hook runs, and both happen in privileged
     * mode.
     */
    protected void fireInitDone()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    listener.onInitialized(this);
                }
            }
            // Runs only if no listener threw.
            initDone();
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Subclass hook, called from the constructor through fireInitDone.
     */
    protected void initDone()
    {

    }

    /**
     * Each listener may rewrite the name. For example, if one listener trims ' A ' and the next
     * lowercases it, 'a' is returned. With no listeners, name comes back unchanged.
     */
    public String fireOnSetName(RepositoryDocument doc, String name)
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    name = listener.onSetName(doc, name);
                }
            }
            return name;
        }
        finally
        {
            pms.leave();
        }

    }

    /**
     * Notifies repository listeners in privileged mode after a login, through afterLogin.
     */
    public void fireOnLogin()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    listener.onLogin(this);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }

    /**
     * Notifies repository listeners in privileged mode, through afterLogout.
     */
    public void fireOnLogout()
    {
        final PrivilegedModeSwitcher pms = createSwitcher();
        pms.enter();
        try
        {
            final ActiveSessionListener[] ll = getEnabledListeners();
            for (int i = 0; i < ll.length; ++i)
            {
                final ActiveSessionListener l = ll[i];
                if (l instanceof RepositorySessionListener)
                {
                    final RepositorySessionListener listener = (RepositorySessionListener) l;
                    listener.onLogout(this);
                }
            }
        }
        finally
        {
            pms.leave();
        }
    }


    /**
     * The superclass's login handling runs first, then listeners hear onLogin.
     */
    protected void afterLogin(String user, String password, String role)
    {
        super.afterLogin(user, password, role);
        fireOnLogin();
    }

    protected void afterLogout()
    {
        fireOnLogout();
    }

    /**
     * Keeps a nested counter per thread: enter then enter gives 2, leave gives 1, and a second
     * leave removes the thread and ends privileged mode.
     */
    private class DefaultPrivilegedModeSwitcher implements PrivilegedModeSwitcher
    {

        public void enter()
        {
            final Thread ct = Thread.currentThread();
            if (privilegedThreads.containsKey(ct))
            {
                Integer counter = (Integer) privilegedThreads.get(ct);
                counter = new Integer(counter.intValue() + 1);
                privilegedThreads.put(ct, counter);
            }
            else
            {
                final Integer counter = new Integer(1);
                privilegedThreads.put(ct, counter);
            }
        }

        /**
         * A leave with no matching enter throws IllegalStateException and leaves the map
         * unchanged.
         */
        public void leave()
        {
            final Thread ct = Thread.currentThread();
            Integer counter = (Integer) privilegedThreads.get(ct);
            if (counter == null)
                throw new IllegalStateException(
                        "Privileged mode switcher is in inconsistent state: number of enterings does not match number of leavings.");
            else
            {
                counter = new Integer(counter.intValue() - 1);
                if (counter.intValue() == 0)
                    privilegedThreads.remove(ct);
                else
                    privilegedThreads.put(ct, counter);
            }
        }

        public boolean isPrivilegedMode()
        {
            return privilegedThreads.containsKey(Thread.currentThread());
        }

    }

    /**
     * Joins the parent path and child name without doubling the root slash: parent '/' with 'x'
     * gives '/x', and parent '/a' with 'x' gives '/a/x'. An IOException from getPathInternal
     * becomes a RuntimeException.
     */
    public static String constructPath(AbstractFolder parent, String childName)
    {
        try
        {
            String path = parent.getPathInternal();
            if ("/".equals(path))
                path += childName;
            else
                path += "/" + childName;
            return path;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
