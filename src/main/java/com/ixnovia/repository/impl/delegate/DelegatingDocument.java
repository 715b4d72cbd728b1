/*
 * Wraps a RepositoryDocument so that it reports a DelegatingHandler as its repository handler and
 * as every kind of session. Parent lookup, path building, link creation and visiting go through
 * the handler or this wrapper. Content, metadata, administrators, state machine, activities and
 * annotations are forwarded to the wrapped document. Equality and hash code follow the wrapped
 * document, so two wrappers of the same document compare equal. DelegatingFolder extends this
 * class and relies on the handler to turn raw documents into wrappers.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.active.ActiveAdministrator;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.model.Action;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentAdministrator;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionLink;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.statemachine.StateMachineAdministrator;
import com.ixnovia.statemachine.StateMachineConfiguration;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.statemachine.StateMachineSessionLink;
import com.ixnovia.statemachine.TransitionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Document wrapping a delegated document; most routines are forwarded to it
 */
public class DelegatingDocument implements RepositoryDocument {

    /**
     * Handler this document reports as its repository and sessions; it also resolves the parent
     * folder.
     */
    private final DelegatingHandler handler;
    /**
     * The wrapped document. Most calls go straight to it, and equals and hashCode are based on it.
     */
    private final RepositoryDocument delegate;


    /**
     * Neither argument is checked; with a null delegate, every forwarded call throws
     * NullPointerException.
     */
    public DelegatingDocument(final DelegatingHandler handler, final RepositoryDocument delegator) {
        this.handler = handler;
        this.delegate = delegator;
    }


    //-----------
    //SPECIFIC-API
    //-----------
    public RepositoryDocument getDelegate() {
        return delegate;
    }

    /**
     * Asks the handler for the parent of this wrapper instead of asking the wrapped document, so
     * the parent comes from the handler's view of the tree. getPath builds on it.
     */
    public RepositoryFolder getParentDocument() throws java.lang.IllegalStateException, java.io.IOException {
        return handler.getParentDocument(this);
    }


    //-----------
    //RepositoryDocument
    //-----------


    public RepositoryHandler getRepositoryHandler() {
        return handler;
    }

    /**
     * The three session accessors chain down to getRepositoryHandler, so each returns the same
     * handler object, typed as a wider session interface.
     */
    public SecuritySession getSecuritySession() {
        return getRepositoryHandler();
    }
    
    public StateMachineSession getMachineSession() {
        return getSecuritySession();
    }
    
    public ActiveSession getSession() {
        return getMachineSession();
    }

    /**
     * Administrator accessors, unlike the session accessors, return whatever the wrapped document
     * provides rather than anything tied to the handler.
     */
    public RepositoryDocumentAdministrator getDocumentAdministrator() {
        return delegate.getDocumentAdministrator();
    }

    public SecuritySubjectAdministrator getSecurityAdministrator() {
        return delegate.getSecurityAdministrator();
    }

    public StateMachineAdministrator getMachineAdministrator() {
        return delegate.getMachineAdministrator();
    }

    public ActiveAdministrator getAdministrator() {
        return delegate.getAdministrator();
    }

    /**
     * Visits this wrapper, not the delegate, so the visitor receives the delegating view.
     */
    public void accept(RepositoryVisitor vis, Object data) {
        vis.visit(this, data);
    }

    /**
     * Joins the parent's path and this name with a slash, recursing through each parent's getPath.
     * A document with no parent gets the empty string, so a child named report of such a root gets
     * the path /report. If finding the parent throws, the stack trace is printed and null is
     * returned.
     */
    public String getPath() {
        try {
            RepositoryFolder parentDocument = getParentDocument();
            // A null parent ends the recursion and is treated as the top of the handler's tree.
            if (parentDocument == null) {
                return "";
            }
            return parentDocument.getPath() + "/" + getName();
        }
        catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only after one of the two caught exceptions, so callers get null instead of an
        // exception.
        return null;
    }

    public String getName() {
        return delegate.getName();
    }

    public void setName(String name) throws java.io.IOException {
        delegate.setName(name);
    }

    public DocumentLink resolveAsLink() {
        return delegate.resolveAsLink();
    }

    public String getURL() {
        return delegate.getURL();
    }

    public String getContentType() {
        return delegate.getContentType();
    }

    /**
     * The wrapper adds nothing to the streams; reading and writing go straight to the wrapped
     * document's content.
     */
    public java.io.InputStream getInputStream() throws java.io.IOException {
        return delegate.getInputStream();
    }

    public java.io.OutputStream getOutputStream() throws java.io.IOException {
        return delegate.getOutputStream();
    }

    public java.io.OutputStream getOutputStream(boolean append) throws java.io.IOException {
        return delegate.getOutputStream(append);
    }

    public java.util.Date getModificationDate() {
        return delegate.getModificationDate();
    }

    public long getSize() {
        return delegate.getSize();
    }


    /**
     * Builds the link around this wrapper instead of asking the delegate, so the link refers to
     * the delegating view. resolveAsLink, by contrast, is forwarded.
     */
    public DocumentLink createDocumentLink() {
        return new DefaultLinkHandler(this);
    }

    public FilterManager getFilterManager() {
        return delegate.getFilterManager();
    }

    public boolean isAnnotationDocument() {
        return delegate.isAnnotationDocument();
    }
    
    /**
     * Returned as the wrapped document gives it, not wrapped in a DelegatingDocument.
     */
    public RepositoryDocument getAnnotatedDocument() throws IOException, IllegalStateException {
        return delegate.getAnnotatedDocument();
    }

    public Role getOwnerRole() {
        return delegate.getOwnerRole();
    }

    public SecuritySessionLink createSecurityLink() {
        return delegate.createSecurityLink();
    }

    public SecuritySubjectConfiguration getSubjectConfiguration() {
        return delegate.getSubjectConfiguration();
    }

    public StateMachineSessionLink createMachineLink() {
        return delegate.createMachineLink();
    }

    public Stamp getStamp() {
        return delegate.getStamp();
    }

    public StateMachine getMachineModel() {
        return delegate.getMachineModel();
    }

    /**
     * State-machine queries read the wrapped document's stamp, model and conditions, and
     * StateConditionException propagates unchanged.
     */
    public Set getMatchingConditions() throws StateConditionException {
        return delegate.getMatchingConditions();
    }

    public PriorityCondition getActiveCondition() throws StateConditionException {
        return delegate.getActiveCondition();
    }

    public Set getTransitions() {
        return delegate.getTransitions();
    }

    public TransitionActivity getTransition(String id) {
        return delegate.getTransition(id);
    }

    public boolean isFinished() {
        return delegate.isFinished();
    }

    public StateMachineConfiguration getMachineConfiguration() {
        return delegate.getMachineConfiguration();
    }

    public Object getId() {
        return delegate.getId();
    }

    public Set getActivities() {
        return delegate.getActivities();
    }

    public Activity getActivity(String id) throws NoSuchActivityException {
        return delegate.getActivity(id);
    }

    public Activity getActivityByName(String name) throws NoSuchActivityException {
        return delegate.getActivityByName(name);
    }

    public boolean hasActivity(String id) {
        return delegate.hasActivity(id);
    }

    public boolean hasActivityByName(String name) {
        return delegate.hasActivityByName(name);
    }

    public ActivityGuard getActivityGuard() {
        return delegate.getActivityGuard();
    }

    public ActiveSessionLink createLink() throws ActiveSessionException {
        return delegate.createLink();
    }

    public Set getAllowedActivities() {
        return delegate.getAllowedActivities();
    }

    public ActiveConfiguration getConfiguration() {
        return delegate.getConfiguration();
    }

    public DispatchStatus[] dispatchEvent(Action action) {
        return delegate.dispatchEvent(action);
    }

    public ResourceBundle getBundle() {
        return delegate.getBundle();
    }

    public Object getAnnotation() {
        return delegate.getAnnotation();
    }

    public void setAnnotation(Object annotation) {
        delegate.setAnnotation(annotation);
    }

    public Object getAnnotation(String namespace) {
        return delegate.getAnnotation(namespace);
    }

    public void setAnnotation(String namespace, Object annotation) {
        delegate.setAnnotation(namespace, annotation);
    }

    public Object getAnnotatedObject() {
        return delegate.getAnnotatedObject();
    }

    public String[] getNamespaces() {
        return delegate.getNamespaces();
    }

    public void addAnnotatedListener(AnnotatedListener l) {
        delegate.addAnnotatedListener(l);
    }

    public void removeAnnotatedListener(AnnotatedListener l) {
        delegate.removeAnnotatedListener(l);
    }

    /**
     * State-machine exit and enter callbacks are forwarded, so the wrapped document receives them
     * even when a machine holds this wrapper.
     */
    public void onExit(com.ixnovia.statemachine.StateMachine sm) {
        delegate.onExit(sm);
    }

    public void onEnter(com.ixnovia.statemachine.StateMachine sm) {
        delegate.onEnter(sm);
    }

    /**
     * Both annotation-document variants return the wrapped document's result unwrapped, so it is
     * not a DelegatingDocument.
     */
    public RepositoryDocument getAnnotationDocument(boolean create) throws IOException {
        return delegate.getAnnotationDocument(create);
    }

    public RepositoryDocument getAnnotationDocument(String namespace, boolean create) throws IOException {
        return delegate.getAnnotationDocument(namespace, create);
    }

    public void refresh() throws IOException {
        delegate.refresh();
    }

    public void setTransientAnnotation(Object annotation) {
        delegate.setTransientAnnotation(annotation);
    }

    public void setTransientAnnotation(String namespace, Object annotation) {
        delegate.setTransientAnnotation(namespace, annotation);
    }


    /**
     * Two wrappers are equal when their wrapped documents are equal, whatever handler each uses. A
     * wrapper never equals a bare document, even its own delegate.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DelegatingDocument) {
            DelegatingDocument doc = (DelegatingDocument) obj;
            RepositoryDocument delegate = doc.getDelegate();
            return delegate.equals(getDelegate());
        }
        return false;
    }

    /**
     * Uses the delegate's hash, which stays consistent with equals comparing delegates.
     */
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
    
    /**
     * Passes this wrapper, not the delegate, to the shared helper in AbstractDocument.
     */
    public URL getUrl() {
        return AbstractDocument.getUrl(this);
    }
    
}
