/*
 * Mirrors a local repository against a second, sync repository by reacting to repository session
 * events. When a child is looked up and not found locally, it is pulled from the sync side, with
 * its content and optionally its annotations; folder listings also gain names that exist only on
 * the sync side. When write-through is configured, additions, removals, renames, annotation
 * changes and content writes are pushed to the sync side, each gated by two filters. The sync
 * session is opened lazily and shared by all callbacks, while a stack of paths being pulled keeps
 * those local copies from being echoed back. Three activities expose a manual refresh and switches
 * for suspending sync and folder sync.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DataObjectEditStyle;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.marshalling.objects.editors.BooleanObjectEditor;
import com.ixnovia.repository.DefaultRepositorySessionListener;
import com.ixnovia.repository.DivertStreamManager;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.io.Streams;
import com.ixnovia.util.thread.CallStack;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Synchronize a repository to another according to some properties
 */
public class SyncManager extends DefaultRepositorySessionListener {

    private static final Logger Log = Logger.getLogger( SyncManager.class.getName() );
    /**
     * Local repository handler; its configured credentials are the fallback when the config
     * supplies no sync credentials.
     */
    final RepositoryHandler session;
    final SyncManagerConfig config;
    /**
     * Activity instances are created once, so getActivities always hands out the same objects and
     * their toggles act on this manager's shared flags.
     */
    final Refresh refresh = new Refresh();
    final SyncSwitcher syncSwitcher = new SyncSwitcher();
    final SyncFoldersSwitcher syncFoldersSwitcher = new SyncFoldersSwitcher();
    /**
     * When true, every listener callback returns at once with its input unchanged. SyncSwitcher
     * toggles it, and Refresh clears it only for the duration of a refresh.
     */
    boolean suspended = false;
    /**
     * Read only by synchronizeFolder and flipped by SyncFoldersSwitcher; single-document pulls in
     * onGetChild ignore it.
     */
    boolean syncFolders = true; // default is to track folders
    /**
     * Opened on first use by getSyncRoot and reused until closing or a per-call close sets it back
     * to null.
     */
    RepositoryHandler syncSession;
    
    public SyncManager(RepositoryHandler session, ListenerConfigurator syncManConfig) {
        // The configurator must be a SyncManagerConfig, otherwise the cast throws
        // ClassCastException at construction.
        this.config = (SyncManagerConfig) syncManConfig;
        this.session = session;        
    }
    
    /**
     * When true, each sync callback closes the sync session in its finally block and nulls
     * syncSession, so the next call to getSyncRoot opens a fresh one.
     */
    boolean closeSession = false;
    /**
     * Walks up the annotation chain to the first document that is not
     * itself an annotation document.
     */
    private RepositoryDocument getSuperAnnotated(RepositoryDocument doc) throws IOException
    {
        // Returns null if the chain runs out before reaching a non-annotation document. For
        // example, an annotation of an annotation of X yields X.
        RepositoryDocument s = doc.getAnnotatedDocument();
        while ( s!=null && s.isAnnotationDocument() )
            s = s.getAnnotatedDocument();

        return s;
    }

    private RepositoryFolder getSyncRoot()
            throws NoSuchUserException, NoSuchRoleException
    {
        // Credentials come from the sync config first and from the local session's configuration
        // second.
        if ( syncSession==null )
        {
            UserCredentials uc = config.getSyncCredentials();
            if ( uc==null )
                uc = session.getConfiguration().getCredentials();
            syncSession =
                    config.getSyncLink().createSession( null, uc );
        }

        // Paths are resolved relative to the session's current document when that is a folder,
        // otherwise relative to its current folder.
        if ( syncSession.getCurrentDocument() instanceof RepositoryFolder )
            return (RepositoryFolder)syncSession.getCurrentDocument();

        return syncSession.getCurrentFolder();
    }

    /**
     * At repository level close any sync session that may have been created
     */
    private void closeSyncSession()
    {
        if ( syncSession!=null )
        {
            syncSession.close();
            syncSession = null;
        }
    }
            
    public RepositoryDocument onGetChild(RepositoryFolder parent, String childName,
            RepositoryDocument doc) {

        // A pull is attempted only when sync is not suspended and the local lookup returned null.
        // The result is the created local document, or null if the sync side has nothing
        // acceptable at that path.
        return (suspended)
                ? doc
                : doc != null ? doc
                : synchronizeDocument(parent, childName, doc, true);
    }

    /**
     * Paths of local documents currently being filled from the sync side. documentAdded and
     * beginWrite skip these paths, so copying into the local repository does not trigger a write
     * back to the sync repository.
     */
    private final CallStack pendingStack = CallStack.newInstance();

    public RepositoryDocument synchronizeDocument(RepositoryFolder parent, String childName,
            RepositoryDocument doc, boolean includeAnnotations) {

        // Builds an absolute child path. For example, parent "/" with child "a" gives "/a", and
        // parent "/docs" with child "a" gives "/docs/a".
        String path = parent.getPath();
        if ( !path.endsWith("/") )
            path += "/";

        path += childName;
        // Entered before any local create or write, so the listener callbacks fired by
        // createFolder, createDocument and getOutputStream already see the path; the finally block
        // leaves it.
        pendingStack.enter(path);


        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            // A rejected path returns doc unchanged, which may be null.
            if (config.getFilter().isAccepted(syncSession, path)) {
                Log.fine("DocSync:" + path);

                RepositoryDocument syncDoc = syncRoot.getDocument(path);

                // For a folder, only the local folder and optionally its annotations are created;
                // folder contents are pulled later, one lookup at a time.
                if (syncDoc instanceof RepositoryFolder) {
                    if ( doc==null )
                        doc = parent.createFolder(childName,true);

                    if (includeAnnotations)
                        copyAnnot(syncDoc, doc);
                } else if (syncDoc != null) {
                    if ( doc==null )
                        doc = parent.createDocument(childName);


                    // Also runs when doc already exists, as in a refresh, so the local content is
                    // overwritten by the sync-side content.
                    Streams.copy(syncDoc.getInputStream(), doc.getOutputStream());

                    if (includeAnnotations)
                        copyAnnot(syncDoc, doc);
                }

            }

        } catch (IOException e) {
            // Checked failures are rethrown unchecked with the path, because the listener methods
            // declare no checked exceptions.
            throw new RuntimeException("for synced document " + path, e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException("for synced document " + path, e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException("for synced document " + path, e);
        } finally {
            // Leaving in finally keeps the stack balanced even when the copy fails part way.
            pendingStack.leave();
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }

        // Returns the original doc, a newly created local copy, or null.
        return doc;
    }

    /**
     * For each namespace on the sync document, gets or creates the matching local annotation
     * document and streams the sync annotation into it. The annotation path is pushed on
     * pendingStack during the copy so the write is not diverted back to the sync side.
     */
    private void copyAnnot(RepositoryDocument syncDoc, RepositoryDocument doc) throws IOException {
        String[] nss = syncDoc.getNamespaces();

        for (int i = 0; i < nss.length; i++) {
            String ns = nss[i];
            RepositoryDocument adoc = doc.getAnnotationDocument(ns, true);
            pendingStack.enter(adoc.getPath());
            try {
                Streams.copy(syncDoc.getAnnotationDocument(ns, true).getInputStream(),
                        adoc.getOutputStream());
            }
            finally {
                pendingStack.leave();
            }
        }
    }

    /**
     * Unless suspended, adds sync-only children to the listing the local folder produced.
     */
    public Map onGetChildren(RepositoryFolder parent, Map docs) {
        if ( suspended )
            return docs;

        return synchronizeFolder(parent, docs,true);
    }

    public Map synchronizeFolder(RepositoryFolder parent, Map docs,boolean includeAnnotations) {

        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            // Strips the leading slash so the path is relative to the sync root. For example,
            // "/docs" becomes "docs" and "/" becomes "".
            String path = parent.getPath();
            if ( path.startsWith("/") )
                path = path.substring(1);

            // ignore sync of folders
            // only sync element when explicitly asked to
            if ( !syncFolders )
                return docs;

            Log.fine("FolderSync:" + path);


            // Warning here can be nasty in case of deep non-replicated file system
            RepositoryFolder syncFolder =
                    (RepositoryFolder)syncRoot.getDocument(path);
            if ( syncFolder!=null )
            {
                RepositoryDocument[] children =
                        syncFolder.getDocuments();
                for (int i = 0; i < children.length; i++) {
                    RepositoryDocument syncDoc = children[i];
                    String name = syncDoc.getName();

                    // Names already present locally are left as they are; only names missing from
                    // the map are added.
                    if ( !docs.containsKey(name) )
                    {
                        // Rebuilds the absolute form used by the filter elsewhere. For example,
                        // path "" with name "a" gives "/a", and path "docs" with name "a" gives
                        // "/docs/a".
                        String chPath = "".equals(path)?
                            "/"+name:"/"+path+"/"+name;

                        if ( config.getFilter().isAccepted(syncSession, chPath ) )
                        {
                            // The entry stored is whatever the local folder returns for that name,
                            // so the map holds local documents, not sync-side ones.
                            RepositoryDocument memDoc =
                                    parent.getDocument(name);
                            docs.put(name, memDoc);
                        }
                    }
                }
            }

        } catch (IOException e) {
            throw new RuntimeException("for synced folder document " + parent.getPath(), e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException("for synced folder document " + parent.getPath(), e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException("for synced folder document " + parent.getPath(), e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }

        // The map passed in is modified in place and returned.
        return docs;
    }

    /**
     * Nothing is set up here; the sync session is opened lazily by the first callback that needs
     * it.
     */
    public void onInitialized( MemoryRepositoryHandler memoryRepositoryHandler ) {
    }

    /**
     * Renames the sync-side counterpart and always returns the requested name unchanged, so the
     * local rename is never altered. It needs write-through, plus a main filter match on the
     * document path and a through-filter match on the document's path.
     */
    public String onSetName(RepositoryDocument doc, String name) {
        if ( suspended ) return name;

        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, doc.getPath())) {
                return name;
            } else {
                // For an annotation document, the through filter is applied to the first
                // non-annotation document above it. The rename is skipped if no such document
                // exists.
                if ( doc.isAnnotationDocument() )
                {
                    RepositoryDocument s = getSuperAnnotated(doc);
                    if ( s==null || !config.getThroughFilter().isAccepted(syncSession, s.getPath()))
                        return name;
                }
                else if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath()) )
                    return name;


                String path = doc.getPath();

                RepositoryDocument syncDoc = syncRoot.getDocument(path);

                // A missing counterpart is not an error here; the local rename simply proceeds.
                if (syncDoc == null)
                    return name;

                syncDoc.setName(name);
            }

            return name;

        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }

    }

    /**
     * Creates only an empty counterpart on the sync side; content follows through beginWrite.
     * Paths being pulled are skipped before any session is opened.
     */
    public void documentAdded(RepositoryDocument doc) {
        if ( suspended ) return;
        if (pendingStack.contains(doc.getPath()))
            return;

        RepositoryFolder syncRoot = null;
        try {
            String path = doc.getPath();
            syncRoot = getSyncRoot();

            // The same gate is used by every write-through callback: write-through must be on, and
            // both the main filter and the through filter must accept the path.
            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, path)) {
                return;
            } else {
                Log.fine("SyncDocAdded:" + doc.getPath());

                if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath())) {
                    return;
                }

                RepositoryDocument syncDoc = syncRoot.getDocument(path);

                if (syncDoc == null) {
                    // The counterpart matches the local type, a folder or a document, and is
                    // created with the same boolean flag in both branches.
                    if (doc instanceof RepositoryFolder) {
                        syncDoc = syncRoot.createFolder(path, true);
                    } else {
                        syncDoc = syncRoot.createDocument(path, true);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }
    }

    /**
     * Runs before the local removal and deletes the counterpart through its own parent folder; a
     * missing counterpart is ignored.
     */
    public void beforeDocumentRemoved(RepositoryDocument doc) {
        if ( suspended ) return;
        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            String path = doc.getPath();
            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, path)) {
                return;
            } else {
                Log.fine("SyncDocRemoved:" + doc.getPath());

                if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath())) {
                    return;
                }

                RepositoryDocument syncDoc =
                        syncRoot.getDocument(path);

                if (syncDoc != null) {
                    syncDoc.getParentDocument().deleteDocument(syncDoc);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }
    }

    /**
     * Copies a single annotation value to the counterpart. Unlike the rename and add paths, a
     * missing counterpart here raises IllegalStateException.
     */
    public void annotationSet(RepositoryDocument doc, String namespace, Object value) {
        if ( suspended ) return;

        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, doc.getPath())) {
                return;
            } else {
                if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath())) {
                    return;
                }

                String path = doc.getPath();
                RepositoryDocument syncDoc =
                        syncRoot.getDocument(path);

                if (syncDoc == null) {
                    throw new IllegalStateException("Cannot find sync document " + doc.getPath());
                }

                syncDoc.setAnnotation(namespace, value);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }
    }

    /**
     * Clears the annotation on the sync side by setting it to null; a missing counterpart raises
     * IllegalStateException.
     */
    public void annotationUnset(RepositoryDocument doc, String namespace) {
        if ( suspended ) return;

        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, doc.getPath())) {
                return;
            } else {
                if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath())) {
                    return;
                }

                String path = doc.getPath();
                RepositoryDocument syncDoc =
                        syncRoot.getDocument(path);

                if (syncDoc == null) {
                    throw new IllegalStateException("Cannot find sync document " + doc.getPath());
                }

                syncDoc.setAnnotation(namespace, null);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }
    }

    /**
     * Registers the sync counterpart's output stream with the divert manager, so bytes written to
     * the local document are also written to the sync document. The counterpart is created if it
     * is missing, and paths being pulled are skipped so pulled content is not echoed back.
     */
    public void beginWrite(RepositoryDocument doc, DivertStreamManager dm) {
        if ( suspended ) return;
        if (pendingStack.contains(doc.getPath())) {
            return;
        }

        RepositoryFolder syncRoot = null;
        try {
            syncRoot = getSyncRoot();

            if ((config == null || !config.getWriteThrough())
                    || !config.getFilter().isAccepted(syncSession, doc.getPath())) {
                return;
            } else {
                Log.fine("SyncWrite:" + doc.getPath());

                if (!config.getThroughFilter().isAccepted(syncSession, doc.getPath())) {
                    return;
                }

                String path = doc.getPath();
                RepositoryDocument syncDoc =
                        syncRoot.getDocument(path);

                if (syncDoc == null) {
                    syncDoc = syncRoot.createDocument(path);
                }

                dm.addDivertStream(syncDoc.getOutputStream());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if ( syncRoot!=null && closeSession )
            {
                syncRoot.getRepositoryHandler().close();
                syncSession = null;
            }
        }
    }

    /**
     * Needs no work, because the diverted stream is handled by the divert manager.
     */
    public void endWrite(RepositoryDocument doc) {
    }

    /**
     * Closing the local session also closes the shared sync session.
     */
    public void closing(RepositoryHandler session) {
      closeSyncSession();
    }

    public String getAlias() {
        return config.getAlias();
    }

    public ListenerConfigurator getConfigBean() {
        return config;
    }

    /**
     * Exposes three activities: refresh, the suspend switch and the folder-sync switch.
     */
    public ExecutableActivity[] getActivities() {
        return new ExecutableActivity[]
               {
                refresh,
                syncSwitcher,
                syncFoldersSwitcher
               };
    }

    public Refresh getRefresher()
    {
        return refresh;
    }

    /**
     * Manual pull from the sync side for a document or a folder tree, driven by a marshalled
     * boolean form.
     */
    public class Refresh
            implements ExecutableActivity {

        /**
         * Builds a form whose first value, Annotations, defaults to true. For folders it adds a
         * second value, Recursive, defaulting to false. execute reads these values by position, so
         * their order must be kept.
         */
        public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
            DataObject dobj = MarshallingUtils.newDataObject();
            DataObjectEditStyle ds = new DataObjectEditStyle();
            ds.setAnnotationHeader("Parameters");
            ds.setValuesHeader("Values");
            ds.setTitle("Refresh document(s)");
            ds.setEditable(true);
            dobj = (DataObject)ds.annotate(dobj);

            BooleanObject annotations = MarshallingUtils.getTrue();
            Style s = new Style();
            s.setTitle("Annotations");
            s.setEditable(true);
            annotations = (BooleanObject)s.annotate(annotations);
            dobj.addObject(annotations);

            // allow to add the recursive parameter
            if ( target instanceof RepositoryFolder )
            {
                BooleanObject recursive = MarshallingUtils.getFalse(); // default is to work on one level only
                s = new Style();
                s.setTitle("Recursive");
                s.setEditable(true);
                recursive = (BooleanObject)s.annotate(recursive);
                dobj.addObject(recursive);
            }

            return MarshallingUtils.createMarshallStream(dobj);
        }

        public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
            try
            {
                // Sync is forced on while refreshing so the pull also runs when the manager is
                // suspended; the previous state is restored afterwards.
                boolean saved = suspended;
                suspended = false;
                
                DataObject dobj = (DataObject)UnmarshallFactory.newInstance().unmarshall(input);
                // Position 0 is the Annotations flag from the template.
                boolean inclAnnot = ((BooleanObject)dobj.getData()[0]).getBoolean();

                if ( target instanceof RepositoryFolder )
                {
                    // Position 1 exists only for folder targets, matching the Recursive entry the
                    // template adds only for folders.
                    boolean recurs = ((BooleanObject)dobj.getData()[1]).getBoolean();
                    if ( recurs )
                    {
                        refreshFolder(
                                (RepositoryFolder)target,
                                inclAnnot
                                );
                    }
                    else
                    {
                        // A non-recursive folder refresh goes through synchronizeDocument with an
                        // existing folder, so at most the folder's annotations are copied.
                        refreshDocument(
                                (RepositoryDocument)target,
                                inclAnnot
                                );
                    }
                }
                else
                {
                    refreshDocument(
                            (RepositoryDocument)target,
                            inclAnnot
                            );
                }
     
                suspended = saved;
                
                return BooleanObjectEditor.getTrueResultStream();
            }
            catch ( IOException e )
            {
                throw new ExecutableActivityException(e);
            }
        }

        public boolean requiresInput(Active target) {
            return true;
        }

        public boolean producesOutput(Active target) {
            return true;
        }

        public boolean requiresMarshalling() {
            return true;
        }

        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        public String getName() {
            return "Synchronize";
        }

        public String getDescription() {
            return "Synchronizes document(s) between the source and target repositories.";
        }

        public String getId() {
            return SyncManager.class.getName()+".Synchronize";
        }

        /**
         * Walks the folder with a visitor. Each document is pulled again in place, and each folder
         * that has a parent is pulled before its children are visited. The root of the repository
         * has no parent, so it is only descended into.
         */
        public void refreshFolder(RepositoryFolder folder, final boolean inclAnnot) throws IOException
        {
            folder.accept(

                    new RepositoryVisitor() {

                        public void visit(RepositoryDocument doc, Object data) {
                            try {
                                Log.fine("Synchronizing document " + doc.getPath());
                                // Passing the existing doc makes synchronizeDocument overwrite its
                                // content rather than create a new document.
                                synchronizeDocument(
                                        doc.getParentDocument(),
                                        doc.getName(),
                                        doc,inclAnnot);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        public void visit(RepositoryFolder f, Object data) {
                            try {
                                Log.fine("Synchronizing folder " + f.getPath());
                                RepositoryFolder p = f.getParentDocument();
                                if ( p!=null )
                                    synchronizeDocument(
                                        p,
                                        f.getName(),
                                        f,inclAnnot);

                                // Recursion happens only through this explicit call, after the
                                // folder itself has been synchronized.
                                f.acceptChildren(this, data);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }

                        }
                    }, null);
        }


        /**
         * Public entry point for refreshing without the form; like execute, it lifts suspension
         * only for the duration of the call.
         */
        public void refresh(RepositoryDocument document, boolean inclAnnot)throws IOException {
            boolean saved = suspended;
            suspended = false;

            if ( document instanceof RepositoryFolder )
            {     
                refreshFolder((RepositoryFolder)document,inclAnnot);
            }
            else
            {
                refreshDocument(document,inclAnnot);
            }

            suspended = saved;
        }

        public void refreshDocument(RepositoryDocument document, boolean inclAnnot)throws IOException {

            Log.fine("Synchronizing document " + document.getPath());
            // A document without a parent, such as the repository root, cannot be located by
            // parent and name, so it is skipped.
            if ( document.getParentDocument()==null )
                return;
            synchronizeDocument(
                document.getParentDocument(),
                document.getName(),
                document,inclAnnot);

        }
    }

    /**
     * Toggles the suspended flag with no input. Its display name reflects the current state, so it
     * reads "Resume sync" while suspended.
     */
    public class SyncSwitcher
            implements ExecutableActivity {

        public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
            return null;
        }

        public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
            suspended = !suspended;
            return BooleanObjectEditor.getTrueResultStream();
        }

        public boolean requiresInput(Active target) {
            return false;
        }

        public boolean producesOutput(Active target) {
            return true;
        }

        public boolean requiresMarshalling() {
            return true;
        }

        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        /**
         * Computed on each call, so callers see the name that matches the current state.
         */
        public String getName() {
            return suspended?"Resume sync":"Suspend sync";
        }

        public String getDescription() {
            return "Suspends or resumes the sync manager.";
        }

        public String getId() {
            return getClass().getName();
        }
    }

    /**
     * Toggles whether folder listings are merged with sync-side children. Its display name shows
     * the action the next execution will take.
     */
    public class SyncFoldersSwitcher
            implements ExecutableActivity {

        public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
            return null;
        }

        public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
            // Only synchronizeFolder reads this flag; single-child pulls keep working while it is
            // off.
            syncFolders = !syncFolders;
            return BooleanObjectEditor.getTrueResultStream();
        }

        public boolean requiresInput(Active target) {
            return false;
        }

        public boolean producesOutput(Active target) {
            return true;
        }

        public boolean requiresMarshalling() {
            return true;
        }

        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        public String getName() {
            return syncFolders?"Do not sync folders":"Sync folders";
        }

        public String getDescription() {
            return "Suspends or resumes folder synchronization.";
        }

        public String getId() {
            return getClass().getName();
        }
    }
    


}
