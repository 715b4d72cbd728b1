/*
 * Holds the settings of a sync listener: a write-through flag, a general document filter with an
 * optional separate write-through filter, a link to the sync target, an alias and sync credentials
 * that are built lazily. Several setters come in typed and String or Object overloads that convert
 * or cast and then store the same field. The ListenerConfigurator activity methods do nothing:
 * they report no input, no output and no marshalling, and they return null. Name, description and
 * id are all derived from the alias.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.XMLSerializable;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.UserCredentials;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;

public class SyncManagerConfig implements ListenerConfigurator, XMLSerializable {

    /**
     * Defaults to false until one of the setters is called.
     */
    boolean writeThrough;
    DocumentLink syncLink;
    String alias;

    /**
     * Starts as an AllowFilter, while tfilter starts null, so getThroughFilter returns this filter
     * until a separate one is set.
     */
    DocumentFilter filter = new AllowFilter();
    UserCredentials syncCreds;
    DocumentFilter tfilter;

    public void setWriteThrough(boolean write) {
        this.writeThrough = write;
    }

    public void setWriteThrough(String write) {
        // Boolean.valueOf yields true only for "true" in any letter case, so null, "yes" or "1"
        // all store false.
        this.writeThrough = Boolean.valueOf(write).booleanValue();
    }

    public boolean getWriteThrough() {
        return writeThrough;
    }

    public DocumentFilter getFilter() {
        return this.filter;
    }

    public void setFilter(DocumentFilter filter) {
        this.filter = filter;
    }

    public void setFilter(Object filter) {
        // Any object that is not a DocumentFilter fails the cast with ClassCastException; null
        // passes the cast and clears the filter.
        setFilter((DocumentFilter) filter);
    }

    /**
     * Returns the write-through filter, falling back to the general filter when none is set.
     */
    public DocumentFilter getThroughFilter() {
        // Setting tfilter back to null brings back the fallback to the general filter.
        return tfilter != null
                ? tfilter
                : filter;
    }

    public void setThroughFilter(DocumentFilter filter) {
        this.tfilter = filter;
    }

    public void setThroughFilter(Object filter) {
        setThroughFilter((DocumentFilter) filter);
    }

    public DocumentLink getSyncLink() {
        return syncLink;
    }

    public void setSyncLink(DocumentLink syncLink) throws IOException {
        this.syncLink = syncLink;
    }

    public void setSyncLink(RepositoryDocument doc) throws IOException {
        this.syncLink = doc.createDocumentLink();
    }

    /**
     * @param syncLinkPath path of a folder or link document, relative to the current folder
     */
    public void setSyncLink(String syncLinkPath) throws IOException {
        // The path is resolved against the folder that is current at call time, so the same string
        // can select different targets in different contexts.
        RepositoryFolder currentFolder = RepositoryController.getCurrentFolder();
        RepositoryDocument lf = currentFolder.getDocument(syncLinkPath);
        if (lf == null)
            throw new IllegalArgumentException("Cannot find sync link or folder "
                    + syncLinkPath + " relative to the current folder "
                    + currentFolder.getPath());
        // A folder is linked to directly; any other document must itself resolve as a link.
        if (lf instanceof RepositoryFolder)
            this.syncLink = lf.createDocumentLink();
        else {
            // The field is assigned before the null check, so a failed resolution leaves syncLink
            // null when the exception is thrown.
            syncLink = lf.resolveAsLink();
            if (syncLink == null)
                throw new IllegalArgumentException("Document " + syncLinkPath
                        + " cannot be resolved as link");
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException {
        // Returns no template and executes nothing; the object only carries configuration.
        return null;
    }

    public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException {
        return null;
    }

    public boolean requiresInput(Active target) {
        return false;
    }

    public boolean producesOutput(Active target) {
        return false;
    }

    public boolean requiresMarshalling() {
        return false;
    }

    public ActivityTool getActivityTool(Component parentComponent,
            ActivityEditor activityEditor) {
        return null;
    }

    /**
     * Name and description are both the alias, so both are null until setAlias is called.
     */
    public String getName() {
        return getAlias();
    }

    public String getDescription() {
        return getAlias();
    }

    public String getId() {
        // Class concatenation uses Class.toString, so the id reads "class
        // com.ixnovia.repository.impl.SyncManager.<alias>"; a null alias gives a trailing "null".
        return SyncManager.class + "." + getAlias();
    }

    public void setSyncUser(String user) {
        // Whichever of the user, role or password setters runs first creates the credentials, so
        // they can be called in any order. getSyncCredentials returns null until one of them has
        // run.
        if (syncCreds == null) {
            syncCreds = new UserCredentials();
        }
        syncCreds.setName(user);
    }

    public void setSyncRole(String role) {
        if (syncCreds == null) {
            syncCreds = new UserCredentials();
        }
        syncCreds.setRole(role);
    }

    public void setSyncPassword(String passw) {
        if (syncCreds == null) {
            syncCreds = new UserCredentials();
        }
        syncCreds.setPassword(passw);
    }

    public Registry getRegistry() {
        return null;
    }

    public UserCredentials getSyncCredentials() {
        return syncCreds;
    }

}
