/*
 * Keeps a current group of repository sessions for callers who attach and detach in nested pairs,
 * and resolves "alias:path" strings against the sessions of that group. getInstance builds one
 * shared controller. It first tries the class named on the first line of a META-INF/services
 * resource, then the class named by a system property, and otherwise uses
 * DefaultRepositorySessionController. Each attach pushes an AttachmentInfo on attachStack and each
 * detach pops one. The outermost attach may create and bind the group, and the matching detach
 * unbinds it and closes a group it created. All static helpers reach the group through
 * getInstance().getContextGroup().
 */
package com.ixnovia.repository;

import com.ixnovia.repository.impl.DefaultRepositorySessionController;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.CallStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RepositoryController
{
    private static final Logger logger = Logger.getLogger(RepositoryController.class.getName());

    /**
     * Entry pushed on attachStack for each attach: secMemento is the session security state to
     * restore on detach, and closeGroup marks the outermost attach that created the group.
     */
    private static class AttachmentInfo
    {
        public AttachmentInfo() 
        { 
            secMemento = null; closeGroup = false; 
        }
        
        public AttachmentInfo(boolean closeGroup) 
        { 
            this.secMemento = null; this.closeGroup = closeGroup; 
        }
        
        public AttachmentInfo(Object secMemento)
        {
            this.secMemento = secMemento; this.closeGroup = false;
        }

        public AttachmentInfo(Object secMemento, boolean closeGroup)
        {
            this.secMemento = secMemento; this.closeGroup = closeGroup; 
        }

        /**
         * Null unless attachGroup(UserCredentials) ran while a group was already attached; it then
         * holds the login state from before the new login.
         */
        private final Object secMemento;
        // true -> close the group when detached
        private final boolean closeGroup;
    }
    
    /**
     * attach methods call enter and detachGroup calls leave, so every successful attach must be
     * matched by exactly one detach.
     */
    CallStack attachStack = CallStack.newInstance();
    
    public abstract RepositorySessionGroup createGroup(boolean makeDefault);
    
    /**
     * On an empty stack a new default group is created, bound to the current thread, and its entry
     * is marked to close it; otherwise the bound group is reused and its entry closes nothing.
     * Example: attach, attach, detach, detach: only the last detach pops the first entry, empties
     * the stack and closes the group.
     */
    public RepositorySessionGroup attachGroup()
    {
        AttachmentInfo ai;
        
        RepositorySessionGroup g;
        
        if(attachStack.isEmpty()){
            g = createGroup(true);
            setContextGroup(g, Thread.currentThread());
            ai = new AttachmentInfo(true);
        } else {
            g = getContextGroup();
            ai = new AttachmentInfo();
        }
        
        attachStack.enter(ai);

        return g;
    }
    
    /**
     * The given group is bound only on the outermost attach; nested calls ignore it and keep the
     * bound group. Its entry never closes the group, so a caller-supplied group stays open after
     * detach.
     */
    public void attachGroup(RepositorySessionGroup group) {
        
        if(attachStack.isEmpty()){
            setContextGroup(group, Thread.currentThread());
        } 
        
        attachStack.enter(new AttachmentInfo());
    }

    /**
     * Like attachGroup() but also logs the current session in with uc. For a nested attach, the
     * session memento is saved before login so that detach can restore the earlier login. If login
     * throws, no entry is pushed and nothing must be detached.
     */
    public RepositorySessionGroup attachGroup(UserCredentials uc)throws NoSuchRoleException,NoSuchUserException
    {
        AttachmentInfo ai;
        RepositorySessionGroup g;

        if(attachStack.isEmpty()){
            g = createGroup(true);
            setContextGroup(g, Thread.currentThread());
            ai = new AttachmentInfo(true);
        } else {
            g = getContextGroup();
            ai = new AttachmentInfo(g.getCurrentSession().createMemento());
        }
                
        // A null group skips both login and the push, so the caller receives null and owes no
        // detach.
        if(g != null) {
            boolean loggedIn = false;
            try {
                g.getCurrentSession().login(uc);
                loggedIn = true;
            } finally {
                // Only a group created by this very call is unbound and closed on failed login; a
                // nested group belongs to an outer attach and is left alone.
                if(!loggedIn && ai.closeGroup) {
                    setContextGroup(null, Thread.currentThread());
                    try {
                        g.close();
                    } catch(Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
            attachStack.enter(ai);
        }
        
        return g;
    }

    /**
     * Pops the latest entry and restores its saved memento on the current session. When the stack
     * becomes empty it unbinds the thread's group, and closes it only if the popped entry created
     * it. Any exception is logged and swallowed, so detach never fails the caller.
     */
    public void detachGroup() {
        try {
            RepositorySessionGroup g = getContextGroup();
            AttachmentInfo ai = (AttachmentInfo)attachStack.leave();             

            if(ai != null && ai.secMemento != null) {            
                g.getCurrentSession().setMemento(ai.secMemento);
            }

            if(attachStack.isEmpty()) {
                setContextGroup(null, Thread.currentThread());
                
                if(ai != null && ai.closeGroup){
                    g.close();
                }
            } 
        } catch(Exception e) {  
            logger.log(Level.SEVERE, e.getMessage(),e);
        }
    }
        
    public abstract RepositorySessionPrototype[] getPrototypes();
 
    public abstract RepositorySessionPrototype getDefaultPrototype();
    public abstract void setDefaultPrototype(String alias) throws IllegalArgumentException;
    public abstract RepositorySessionPrototype getPrototype(String name) throws IllegalArgumentException;
    
    public abstract RepositorySessionGroup setContextGroup(RepositorySessionGroup group, Thread thread);
    public abstract RepositorySessionGroup setContextGroup(RepositorySessionGroup group);
    public abstract RepositorySessionGroup getContextGroup();

    public abstract RepositorySessionPrototype registerPrototype(String alias, DocumentLink link, boolean makeDefault);
  
    public abstract void unregisterPrototype(String alias) throws IllegalStateException, IllegalArgumentException;
    
    /******************************************/
    /*                                        */
    /* - Static Methods                       */
    /*                                        */
    /******************************************/
    
    public final static String REPOSITORY_CONTROLLER_IMPL_KEY = "com.ixnovia.repository.session.controller";
    /**
     * Cached after the first successful lookup, so later changes to the resource or the system
     * property have no effect.
     */
    private static RepositoryController instance;
    
    /**
     * A services resource found on the context class loader takes precedence over the system
     * property. A resource that is empty, unreadable, or names a class that cannot be loaded or
     * instantiated raises RuntimeException naming the URL. A failing property class is logged and
     * rethrown as IllegalStateException.
     */
    public static RepositoryController getInstance()
    {
        // look in the META-INF identifier
        
        if(instance != null) 
            return instance;
        
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        String path = "META-INF/services/" + RepositoryController.class.getName();
        URL url = classloader.getResource(path);
        String clzName = null;
        
        if(url != null) {
            try {		
                BufferedReader bis = new BufferedReader(new InputStreamReader(url.openStream()));		
                clzName = bis.readLine();		
                
                if(clzName == null) {
                    throw new RuntimeException("empty content '" + url + "'");
                }
                
                // Only the first line is read; trimming drops surrounding blanks or a trailing
                // carriage return before loadClass.
                clzName = clzName.trim();		
                Class clz = classloader.loadClass(clzName);		
                instance = (RepositoryController)clz.newInstance();		
            } catch(IOException e) {
                throw new RuntimeException("cannot read from '" + url + "'");
            } catch(ClassNotFoundException e) {
                throw new RuntimeException("cannot load class '" + clzName + "' from '" + url + "'");
            } catch(InstantiationException e) {
                throw new RuntimeException("cannot instantiate class '" + clzName + "' from '" + url + "'");
            } catch(IllegalAccessException e) {
                throw new RuntimeException("cannot instantiate class '" + clzName + "' from '" + url + "'");
            }
            return instance;
        }
        
        String factClassName = System.getProperty(REPOSITORY_CONTROLLER_IMPL_KEY);
        
        if (factClassName == null){
            instance = new DefaultRepositorySessionController();
        } else {
            try {
                // This class is loaded with Class.forName, not with the context class loader that
                // the resource lookup used.
                Class ctrlClass = Class.forName(factClassName);
                instance = (RepositoryController)ctrlClass.newInstance();
            } catch(Exception e) {
                Log.err(e);
                throw new IllegalStateException(e.getMessage());
            }
        }
        
        return instance;
    }
  
    public static void addAndMakeCurrent(RepositoryHandler session) {
        getInstance().getContextGroup().addSession(session, null, true);
    }
    
    public static void remove(RepositoryHandler session) {
        getInstance().getContextGroup().removeSession(session);
    }
  
    public static RepositoryHandler getCurrentSession() {
        return getInstance().getContextGroup().getCurrentSession();
    }
  
    public static RepositorySessionGroup getCtxGroup() {
        return getInstance().getContextGroup();
    }
  
    public static RepositoryFolder getCurrentFolder() {
        return getInstance().getContextGroup().getCurrentSession().getCurrentFolder();
    }
  
    public static RepositoryDocument getCurrentDocument() {
        return getInstance().getContextGroup().getCurrentSession().getCurrentDocument();
    }
  
    public static void setCurrentSession(RepositoryHandler session) {
        getInstance().getContextGroup().setCurrentSession(session);
    }
  
    /**
     * Splits at the first colon: "docs:/a/b.xml" gives alias "docs" and path "/a/b.xml". With no
     * colon, or a colon at index 0, the whole string is the path. The current session is tried
     * first, then each session of the group in order, and the first hit or null is returned.
     */
    public static RepositoryDocument getDocument(String path) throws IOException {
        int pos = path.indexOf(':');
        String alias;
        RepositoryHandler session;
        String docPath;
        
        if(pos <= 0) {
            // theres is no alias -> use the current session
            session = getCurrentSession();
            docPath = path;
            RepositoryDocument doc = null;
            
            doc = session.getDocument(docPath);
            
            if(doc != null) {
                return doc;
            }

            RepositoryHandler[] sessions = getInstance().getContextGroup().getSessions();
            for(int i = 0; i < sessions.length; i++) {
                session = sessions[i];
                doc = session.getDocument(docPath);
                if(doc != null) {
                    break;
                }
            }
            
            return doc;
        } else {
            // theres is an alias
            alias = path.substring(0, pos);
            // An unknown alias is left to getSession, which the group contract says throws
            // IllegalArgumentException.
            session = getInstance().getContextGroup().getSession(alias);
            docPath = path.substring(pos + 1);
            return session.getDocument(docPath);
        }
    }
  
    public static RepositoryDocument createDocument(String path) throws IOException {
        return createDocument(path, false);
    }
  
    /**
     * Uses the same alias split as getDocument, but an unaliased path goes only to the current
     * session. With tryGetFirst an existing document is returned instead of a new one being
     * created.
     */
    public static RepositoryDocument createDocument(String path, boolean tryGetFirst) throws IOException {
        int pos = path.indexOf(':');
        String alias;
        RepositoryHandler session;
        String docPath;
  
        if(pos <= 0) {
            // theres is no alias -> use the current session
            session = getCurrentSession();
            docPath = path;
        } else {
            // theres is an alias
            alias = path.substring(0, pos);
            session = getInstance().getContextGroup().getSession(alias);
            docPath = path.substring(pos + 1);
        }
        
        if(!tryGetFirst) {
            return session.createDocument(docPath);
        } else {
            RepositoryDocument doc = session.getDocument(docPath);
            if(doc != null) {
                return doc;
            } else {
                return session.createDocument(docPath);
            }
        }
    }
  
    /**
     * Same alias split as createDocument; always asks the chosen session to create the folder.
     */
    public static RepositoryFolder createFolder(String path) throws IOException {
        int pos = path.indexOf(':');
        String alias;
        RepositoryHandler session;
        String docPath;
        
        if(pos <= 0) {
            session = getCurrentSession();
            docPath = path;
        } else {
            alias = path.substring(0, pos);
            session = getInstance().getContextGroup().getSession(alias);
            docPath = path.substring(pos + 1);
        }
        
        return session.createFolder(docPath);
    }
  
    public static RepositoryFolder createFolder(String path, boolean tryGetFirst) throws IOException {
        int pos = path.indexOf(':');
        String alias;
        RepositoryHandler session;
        String docPath;
        
        if(pos <= 0) {
            session = getCurrentSession();
            docPath = path;
        } else {
            alias = path.substring(0, pos);
            session = getInstance().getContextGroup().getSession(alias);
            docPath = path.substring(pos + 1);
        }
        
        // An existing document at the path is cast to RepositoryFolder, so a plain document there
        // raises ClassCastException instead of a new folder being made.
        if(tryGetFirst)
        {
            RepositoryDocument f = session.getDocument(docPath);
            
            if(f != null) {
                return (RepositoryFolder)f;
            } else {
                return session.createFolder(docPath);
            }
        } else {
            return session.createFolder(docPath);
        }
    }
  
    /**
     * Resolves through getDocument, so an unaliased path may match in any session of the group.
     * The owning session is made current before the document is selected in it; no match raises
     * IOException.
     */
    public static void setCurrentDocument(String path) throws IOException {
        RepositoryDocument doc = getDocument(path);
        
        if(doc == null) {
            throw new IOException("No such document " + path);
        } else {
            getInstance().getContextGroup().setCurrentSession(doc.getRepositoryHandler());
            doc.getRepositoryHandler().setCurrentDocument(doc.getPath());
        }
    }
  
    /**
     * Same resolution as setCurrentDocument, but selects the match as the current folder of its
     * owning session.
     */
    public static void setCurrentFolder(String path) throws IOException {
        RepositoryDocument doc = getDocument(path);
        if(doc == null) {
            throw new IOException("No such document " + path);
        } else {
            getInstance().getContextGroup().setCurrentSession(doc.getRepositoryHandler());
            doc.getRepositoryHandler().setCurrentFolder(doc.getPath());
        }
    }
    
    /**
     * Static shortcuts to the shared controller; each attach that returns normally must be paired
     * with one detach.
     */
    public static RepositorySessionGroup attach() {
        return getInstance().attachGroup();
    }

    public static void attach(RepositorySessionGroup group) {
        getInstance().attachGroup(group);
    }

    public static RepositorySessionGroup attach(UserCredentials uc) throws NoSuchUserException,NoSuchRoleException {
        return getInstance().attachGroup(uc);
    }

    public static void detach() {
        getInstance().detachGroup();
    }
}
