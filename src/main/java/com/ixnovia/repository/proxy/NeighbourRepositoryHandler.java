/*
 * Presents the repositories that answer a multicast probe as a folder tree: one root folder whose
 * children are one document per DocumentLink received in reply. The constructor builds the root
 * and starts a background thread that calls refresh in a loop. Each loop sends a null-object probe
 * and waits three reply delays. EchoListener turns each new link reply into a
 * NeighbourRepositoryDocument, stores it in the shared synchronized registry and makes it the
 * current document. Root reads that registry whenever its children are listed and offers Refresh
 * and Rebuild activities. Rebuild empties the registry, probes again and resets the current
 * document to the root.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.messaging.MessagingException;
import com.ixnovia.marshalling.messaging.MessagingFactory;
import com.ixnovia.marshalling.messaging.MulticastSender;
import com.ixnovia.marshalling.messaging.ReplyListener;
import com.ixnovia.marshalling.messaging.Sender;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.RepositoryAdministratorImpl;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class NeighbourRepositoryHandler
 *
 */
public class NeighbourRepositoryHandler extends AbstractRepositoryHandler {

    /** System properties giving the probe's multicast group and port; unset, RepositoryProxy's lookup group and port. */
    public static final String GROUP_KEY = "com.ixnovia.repository.neighbourhood.group";
    public static final String PORT_KEY = "com.ixnovia.repository.neighbourhood.port";
    
    /**
     * Background thread that probes the neighbourhood until close stops it.
     */
    private Thread sniffer;
    /**
     * Written by stopSniffer on the closing thread and read on every loop turn by the sniffer
     * thread. Being volatile lets the loop see the change without any other synchronization.
     */
    private volatile boolean closed;
    /**
     * Maps each replying DocumentLink to its NeighbourRepositoryDocument. The map is shared by the
     * listener, rebuild and Root, so it is wrapped as synchronized. Keys match by the link's
     * equals and hashCode.
     */
    private Map registry=Collections.synchronizedMap(new HashMap());
    /**
     * Created once in the constructor before the sniffer starts, so rebuild and getRootFolder
     * always find it set.
     */
    private Root root;

    /**
     * Receives the replies to probes sent by refresh; one listener is created per probe.
     */
    class EchoListener implements ReplyListener {

        public void onReply(Sender sender, Object reply, SocketAddress receiverAddress) {
            // Replies that are not DocumentLinks are ignored.
            if(reply instanceof DocumentLink) {
                NeighbourRepositoryDocument neigh;
                // A link that is already registered is skipped. A neighbour that answers every
                // probe therefore keeps the document made on its first reply until rebuild clears
                // the registry.
                if(!registry.containsKey(reply)) {
                    try {
                        neigh=new NeighbourRepositoryDocument((DocumentLink)reply);
                    } catch (StateMachineException ex) {
                        // The listener cannot throw checked exceptions, so document construction
                        // failures are rethrown unchecked.
                        throw new RuntimeException(ex);
                    } catch (NoSuchActivityException ex) {
                        throw new RuntimeException(ex);
                    }
                    registry.put(reply, neigh);
                    // The most recently discovered neighbour becomes the handler's current
                    // document.
                    setCurrentDocument(neigh);
                }
            }
        }
        
    }
    
    // Sends a multicast probe; replies are registered by EchoListener.
    private void refresh(boolean timed) throws IOException, MarshallingException, MessagingException, InterruptedException {
        // A new sender is made on each call. The group and port come from the GROUP_KEY and
        // PORT_KEY system properties, falling back to RepositoryProxy's lookup values.
        MulticastSender multicastSender=
            MessagingFactory.getInstance().newMulticastSender(
                System.getProperty(GROUP_KEY, RepositoryProxy.LOOKUP_GROUP),
                Integer.getInteger(PORT_KEY, RepositoryProxy.LOOKUP_SERVICE_PORT).intValue(),
                new EchoListener());
        // The probe carries only the marshalling null object; its purpose is to draw replies.
        multicastSender.send(MarshallingUtils.getNullObject());
        if(timed) {
            // Only the sniffer loop waits. With a reply delay of 500, the thread sleeps 1500 ms
            // before probing again, which paces the loop. Untimed calls return right after
            // sending.
            Thread.sleep(multicastSender.getReplyDelay()*3L);
        }
    }
    
    /**
     * Clearing comes first so that neighbours which no longer answer drop out. Neighbours that
     * answer again get fresh documents, because their keys are no longer present. The current
     * document is then pointed back at the root, not at a removed neighbour.
     */
    private void rebuild() throws InterruptedException, MarshallingException, MessagingException, IOException {
        registry.clear();
        refresh(false);
        setCurrentDocument(root);
    }

    /**
     * 
     * @param config
     * @throws com.ixnovia.security.SecuritySessionContainerAdministratorException
     * @throws com.ixnovia.security.impl.NoSuchUserException
     * @throws com.ixnovia.security.impl.NoSuchRoleException
     */
    public NeighbourRepositoryHandler(RepositoryConfiguration config) throws SecuritySessionContainerAdministratorException, NoSuchUserException, NoSuchRoleException {
        // The root must exist before startSniffer runs. Failures while building it are rethrown
        // unchecked, because the constructor declares only security exceptions.
        super(config, new RepositoryAdministratorImpl(false, false));
        try {
            root=new Root();
        } catch (StateMachineException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchActivityException ex) {
            throw new RuntimeException(ex);
        }
        // Probing begins as soon as the handler is constructed; there is no separate start call.
        startSniffer();
    }

    /**
     * The superclass is closed before the probe thread is stopped.
     */
    @Override
    public void close() {
        super.close();
        stopSniffer();
    }

    /**
     * Builds and starts the thread described at the sniffer field. Each call replaces the sniffer
     * reference.
     */
    protected void startSniffer() {
        sniffer=new Thread(new Runnable() {
                 
                public void run() {
                    // Runs until closed or interrupted; all other failures are logged and the loop
                    // probes again.
                    while(!closed) {
                        try {
                            // Each turn sends a probe and then sleeps, so turns are spaced by
                            // three reply delays.
                            refresh(true);
                        } catch (MessagingException ex) {
                            Log.err(ex);
                        } catch(MarshallingException mex) {
                            Log.err(mex);
                        } catch(SocketException se) {
                            Log.err(se);
                        } catch (IOException ex) {
                            Log.err(ex);
                        } catch (InterruptedException ex) {
                            // An interrupt, normally from stopSniffer during the sleep, ends the
                            // loop at once instead of waiting for the closed check.
                            break;
                        }
                    }
                }
        });
        sniffer.start();
        
    }

    protected void stopSniffer() {
        // The flag is set before the interrupt. If the interrupt arrives while the thread is not
        // sleeping, the loop still exits at its next check of closed.
        closed = true;
        sniffer.interrupt();
    }

    /**
     * 
     * @throws java.io.IOException
     */
    public void format() throws IOException {
    }

    /**
     * 
     * @return
     */
    public RepositoryFolder getRootFolder() {
        // Always the single Root built in the constructor.
        return root;
    }

    /**
     * 
     * @param source
     * @param folder
     * @param deleteBefore
     * @throws java.io.IOException
     */
    public void importRepository(RepositoryHandler source, RepositoryFolder folder, boolean deleteBefore) throws IOException {
    }

    /**
     * 
     * @param source
     * @param deleteBefore
     * @throws java.io.IOException
     */
    public void importRepository(RepositoryHandler source, boolean deleteBefore) throws IOException {
    }

    /**
     * Class NeighbourRepositoryDocument
     *
     */
    class NeighbourRepositoryDocument extends AbstractDocument implements 
            Active {
        
        /**
         * The link that answered the probe; it supplies the document's name, its input content and
         * its resolved link.
         */
        protected final DocumentLink neighbour;
        /**
         * Filled on the first getActivities call and reused afterwards.
         */
        Set acts;

        /**
         * 
         * @param neighbour
         */
        public NeighbourRepositoryDocument (DocumentLink neighbour) throws StateMachineException, NoSuchActivityException {
            // The link is the document's id and, under the root, its name.
            super(NeighbourRepositoryHandler.this, new LazyConfiguration(neighbour, "/" + neighbour, false));
            this.neighbour=neighbour;
        }

        /**
         * 
         * @return
         */
        @Override
        protected String getNameInternal() {
            // Uses the same link text the constructor used for the id and the "/"-prefixed path.
            return neighbour.toString();
        }

        /**
         * 
         * @param title
         * @throws java.io.IOException
         */
        @Override
        public void setName(String title) throws IOException {
            // The name is fixed by the link, so renaming is refused with an unchecked exception.
            throw new UnsupportedOperationException("not supported");
        }

        /**
         * @see com.ixnovia.repository.RepositoryDocument#getParentDocument()
         * @return
         * @throws IllegalStateException
         * @throws IOException
         */
        public RepositoryFolder getParentDocument() throws IllegalStateException,
                IOException {
            // Every neighbour document sits directly under the root.
            return NeighbourRepositoryHandler.this.getRootFolder();
        }
        
        
        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#createDocumentLink()
         * @return
         */
        @Override
        public DocumentLink createDocumentLink() {
            // Builds a link back into this handler: the class-name property names
            // NeighbourRepositoryHandler, and the root property is this document's path.
            Properties props=new Properties();
            props.setProperty("com.ixnovia.repository.classname", 
                NeighbourRepositoryHandler.class.getName());
            props.setProperty("com.ixnovia.repository.root",getPath());
            return new PropertiesLinkHandler(props);
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#resolveAsLink()
         * @return
         */
        @Override
        public DocumentLink resolveAsLink() {
            // Unlike createDocumentLink, which points into this handler, this returns the
            // neighbour's own link.
            return neighbour;
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getURL()
         * @return
         */
        @Override
        public String getURL() {
            return NeighbourRepositoryHandler.this.getBaseURL()+getPath();
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getInputStream()
         * @return
         * @throws IOException
         */
        public InputStream getInputStream() throws IOException {
            // Content is the neighbour link's path, encoded with the platform default charset by
            // String.getBytes().
            return new ByteArrayInputStream(neighbour.getPath().getBytes());
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getOutputStream()
         * @return
         * @throws IOException
         */
        public OutputStream getOutputStream() throws IOException {
            return null;
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getOutputStream(boolean)
         * @param append
         * @return
         * @throws IOException
         */
        public OutputStream getOutputStream(boolean append) throws IOException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getDOMDocument()
         */
        public Document getDOMDocument() throws IOException,
                ParserConfigurationException, SAXException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.ixnovia.repository.impl.AbstractDocument#parse(org.xml.sax.helpers.DefaultHandler)
         */
        public void parse(DefaultHandler handler) throws IOException,
                ParserConfigurationException, SAXException {
            
        }

        /** 
         * @see com.ixnovia.repository.RepositoryDocument#getRepositoryHandler()
         */
        @Override
        public RepositoryHandler getRepositoryHandler() {
            return NeighbourRepositoryHandler.this;
        }

        /**
         * @see com.ixnovia.repository.RepositoryDocument#copyContent(com.ixnovia.repository.RepositoryDocument)
         */
        public void copyContent(RepositoryDocument document)
                throws IOException, IllegalArgumentException {
        }

        public byte[] getBytes() throws IOException {
            return new byte[0];
        }

        /**
         * A new Date on every call, so the reported modification time is always the moment of the
         * call.
         */
        public Date getModificationDate() {
            return new Date();
        }
        
        @Override
        public Set getActivities() {
           // Neighbour documents offer only the READ activity.
           if(acts==null) {
               acts=new LinkedHashSet();
               acts.add(RepositoryDocumentActivity.READ);
           }
           return acts;
        }
        
        @Override
        public Activity getActivity(String id) {
           // Linear search by id over the activity set.
           for (Iterator iterator = getActivities().iterator(); iterator.hasNext();) {
                Activity activity = (Activity)iterator.next();
                if(activity.getId().equals(id)) return activity;
           }
           // An unknown id raises IllegalArgumentException rather than returning null.
           throw new IllegalArgumentException("no such activity "+id);
        }

    }

    /**
     * Class Root
     *
     */
    class Root extends AbstractFolder {
        /**
         * Built on the first getActivities call, holding one RefreshActivity and one
         * RebuildActivity.
         */
        Set acts;

        public Root () throws StateMachineException, NoSuchActivityException {
            // Empty id and "/" path, consistent with the empty name from getNameInternal.
            super(NeighbourRepositoryHandler.this, new LazyConfiguration("", "/", true));
        }

        /**
         * @return
         */
        @Override
        protected RepositoryDocument[] getDocumentsInternal() throws IOException {
            // Array size and iteration come from the same map, so both are read while holding
            // the map's lock to keep EchoListener and rebuild from changing it in between.
            synchronized(registry) {
                RepositoryDocument[] docs=new RepositoryDocument[
                        registry.size()];
                int i=0;
                for(Iterator it=registry.entrySet().iterator();it.hasNext();) {
                    Map.Entry entry=(Map.Entry)it.next();
                    docs[i++]=(RepositoryDocument)entry.getValue();
                }
                // Returns a snapshot. Neighbours registered later appear only on the next call.
                // Order follows HashMap iteration, not discovery order.
                return docs;
            }
        }

        /**
         * @param documentName
         * @param documentConfiguration
         * @return
         * @throws java.io.IOException
         */
        @Override
        protected RepositoryDocument createDocumentInternal(String documentName, RepositoryDocumentConfiguration documentConfiguration) throws IOException {
            // Children are never created by name here; in this handler only EchoListener adds
            // entries to the registry that the root lists.
            return null;
        }

        /**
         * @param folderName
         * @param folderConfiguration
         * @return
         * @throws java.io.IOException
         */
        @Override
        protected RepositoryFolder createFolderInternal(String folderName, RepositoryDocumentConfiguration folderConfiguration) throws IOException {
            return null;
        }

        /**
         * @throws java.io.IOException
         */
        @Override
        public void deleteDocuments() throws IOException {
        }

        /**
         * @param document
         * @throws IllegalArgumentException
         * @throws java.io.IOException
         */
        @Override
        public void deleteDocument(RepositoryDocument document) throws IllegalArgumentException, IOException {
        }

        /**
         * @return
         */
        @Override
        protected String getNameInternal() {
            // The root's name is empty; its path is "/".
            return "";
        }

        /**
         * @param parent
         * @param name
         * @return
         * @throws java.io.IOException
         */
        protected RepositoryDocument createDocumentInternal(RepositoryFolder parent, String name) throws IOException {
            return null;
        }

        /**
         * @param parent
         * @param name
         * @return
         * @throws java.io.IOException
         */
        protected RepositoryFolder createFolderInternal(RepositoryFolder parent, String name) throws IOException {
            return null;
        }

        /**
         * @param doc
         * @throws java.io.IOException
         */
        @Override
        protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
        }
                
        /**
         * @param title
         * @throws java.io.IOException
         */
        @Override
        public void setName(String title) throws IOException {
        }

        /**
         * 
         * @return
         * @throws IllegalStateException
         * @throws IOException
         */
        public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
            // The root has no parent folder.
            return null;
        }

        
        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#createDocumentLink()
         * @return
         */
        @Override
        public DocumentLink createDocumentLink() {
            return null;
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getURL()
         * @return
         */
        @Override
        public String getURL() {
            // With the root's path, this is the handler's base URL followed by "/".
            return NeighbourRepositoryHandler.this.getBaseURL()+getPath();
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getInputStream()
         * @return
         * @throws IOException
         */
        @Override
        public InputStream getInputStream() throws IOException {
            return null;
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getOutputStream()
         * @return
         * @throws IOException
         */
        @Override
        public OutputStream getOutputStream() throws IOException {
            return null;
        }

        /**
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getOutputStream(boolean)
         * @param append
         * @return
         * @throws IOException
         */
        @Override
        public OutputStream getOutputStream(boolean append) throws IOException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.ixnovia.repository.impl.AbstractDocumentBase#getDOMDocument()
         */
        public Document getDOMDocument() throws IOException,
                ParserConfigurationException, SAXException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.ixnovia.repository.impl.AbstractDocument#parse(org.xml.sax.helpers.DefaultHandler)
         */
        public void parse(DefaultHandler handler) throws IOException,
                ParserConfigurationException, SAXException {
            
        }

        /* (non-Javadoc)
         * @see com.ixnovia.repository.RepositoryDocument#getRepositoryHandler()
         */
        @Override
        public RepositoryHandler getRepositoryHandler() {
            // Root and neighbour documents both report the enclosing handler.
            return NeighbourRepositoryHandler.this;
        }

        public byte[] getBytes() throws IOException {
            return new byte[0];
        }

        /**
         * Like the neighbour documents, the root reports the time of the call.
         */
        public Date getModificationDate() {
            return new Date();
        }
        
        @Override
        public Set getActivities() {
           // These are the only two activities the root offers, in insertion order: Refresh, then
           // Rebuild.
           if(acts==null) {
               acts=new LinkedHashSet();
               acts.add(new RefreshActivity());
               acts.add(new RebuildActivity());
           }
           return acts;
        }
        
        @Override
        public Activity getActivity(String id) {
           // Lookup by id, matching the ids returned by RefreshActivity.getId and
           // RebuildActivity.getId.
           for (Iterator iterator = getActivities().iterator(); iterator.hasNext();) {
                Activity activity = (Activity)iterator.next();
                if(activity.getId().equals(id)) return activity;
           }
           // An id other than the two root activity ids ends here with an unchecked exception.
           throw new IllegalArgumentException("no such activity "+id);
        }

    }
    
    /**
     * Root activity that sends one probe on demand without clearing the registry. New neighbours
     * are added by EchoListener and existing ones are kept.
     */
    public class RefreshActivity implements ExecutableActivity {

        public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
            return null;
        }

        /**
         * Target and input are ignored, and the result is always null, which matches
         * producesOutput returning false.
         */
        public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
            try {
                // Untimed, so the call does not sleep after sending the probe.
                refresh(false);
                return null;
            } catch (IOException ex) {
                // Checked probe failures are wrapped in ExecutableActivityException.
                // MarshallingException passes through unwrapped, because execute declares it.
                throw new ExecutableActivityException(ex);
            } catch (MessagingException ex) {
                throw new ExecutableActivityException(ex);
            } catch (InterruptedException ex) {
                throw new ExecutableActivityException(ex);
            }
        }

        /**
         * The three flags below state that execute reads no input, returns no output and needs no
         * marshalling.
         */
        public boolean requiresInput(Active target) {
            return false;
        }

        public boolean producesOutput(Active target) {
            return false;
        }

        public boolean requiresMarshalling() {
            return false;
        }

        /**
         * No editing tool is offered for this activity.
         */
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        public String getName() {
            return "Refresh";
        }

        public String getDescription() {
            return "Refreshes a neighbourhood";
        }

        public String getId() {
            // The id that Root.getActivity matches to find this activity.
            return "com.ixnovia.repository.neighbourhood.refreshActivity";
        }
        
    }
    
    /**
     * Root activity that discards every known neighbour and probes again, leaving the root as the
     * current document.
     */
    public class RebuildActivity implements ExecutableActivity {

        public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
            return null;
        }

        /**
         * Target and input are ignored, and the result is always null.
         */
        public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
            try {
                // Clears the registry, sends an untimed probe and resets the current document to
                // the root, in that order.
                rebuild();
                return null;
            } catch (InterruptedException ex) {
                // Checked failures from rebuild are wrapped. MarshallingException passes through
                // because execute declares it.
                throw new ExecutableActivityException(ex);
            } catch (MessagingException ex) {
                throw new ExecutableActivityException(ex);
            } catch (IOException ex) {
                throw new ExecutableActivityException(ex);
            }
        }

        /**
         * Like Refresh, this activity takes no input, gives no output and needs no marshalling.
         */
        public boolean requiresInput(Active target) {
            return false;
        }

        public boolean producesOutput(Active target) {
            return false;
        }

        public boolean requiresMarshalling() {
            return false;
        }

        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        public String getName() {
            return "Rebuild";
        }

        public String getDescription() {
            return "Rebuilds a neighbourhood";
        }

        public String getId() {
            // The id that Root.getActivity matches to find this activity.
            return "com.ixnovia.repository.neighbourhood.rebuildActivity";
        }
        
    }


}
