/*
 * Listens to repository session events and mirrors changes under /.security into the security
 * administrator. Adding a folder under /.security/users or /.security/roles creates an identity or
 * role, adding a ".link" inside such a folder grants a role or a supervised role, and removing
 * these revokes them. Each add and remove event first goes to DocumentMonitor when it is on, and
 * is then ignored while the listener is suspended or when forceSecurity is false. Removal is split
 * across two calls: beforeDocumentRemoved records a user or role folder whose removal is in
 * progress, and afterDocumentRemoved removes the identity or role and skips revoking the single
 * links that are deleted as part of that folder. A write to /.security/defaultRole registers a
 * stream listener that, on close, rereads the document and applies it as the default default role.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.repository.DivertStreamManager;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionListener;
import com.ixnovia.repository.StreamListener;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.util.thread.CallStack;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class SystemListener implements RepositorySessionListener {

    public static final String ALIAS = "System listener";
    private final RepositoryHandler session;
    /**
     * When false, all security mirroring is skipped, but monitor events are still fired.
     */
    private final boolean forceSecurity;

    public SystemListener(RepositoryHandler session, PrivilegedModeSwitcher pms, boolean forceSecurity) {
        this.session = session;
        this.forceSecurity = forceSecurity;
    }

    public void closing(RepositoryHandler session) {
    }

    public void onLogin(RepositoryHandler session) {
    }

    public void onLogout(RepositoryHandler session) {
    }

    public void currentDocumentChange(RepositoryHandler session) {
    }

    public void currentFolderChange(RepositoryHandler session) {
    }

    /**
     * Suspension nests: each suspend pushes an entry and each resume pops one. The listener stays
     * suspended until every suspend has been matched by a resume.
     */
    private final CallStack suspendStack = CallStack.newInstance();

    public void suspend() {
        suspendStack.enter(null);
    }

    public void resume() {
        suspendStack.leave();
    }

    public boolean isSuspended() {
        return !suspendStack.isEmpty();
    }

    public void documentAdded(RepositoryDocument doc) {
        // The monitor is notified before the suspension check, so it sees events even while the
        // listener is suspended.
        if (DocumentMonitor.getInstance().isOn())
            DocumentMonitor.getInstance().fireDocumentAdded(doc);
        if (isSuspended())
            return;
        if (!forceSecurity)
            return;
        try {
            // The cast is needed for getPathInternal; a parent of any other type fails with
            // ClassCastException.
            AbstractFolder parent = (AbstractFolder) doc.getParentDocument();
            if (parent == null)
                return; // New root
            handleSecurityDocs(parent, doc);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        }
    }

    private void handleSecurityDocs(AbstractFolder parent, RepositoryDocument doc)
            throws IOException, NoSuchUserException, NoSuchRoleException {
        String path = parent.getPathInternal();
        // Only documents whose parent path starts with "/.security" are handled; all others are
        // ignored.
        if (path.startsWith("/.security")) {
            if (isUserFolder(doc)) {
                doc.getSecuritySession().getSecurityAdministrator().createIdentity(
                        doc.getName(), null, null);
            } else if (isRoleFolder(doc)) {
                doc.getSecuritySession().getSecurityAdministrator().createRole(
                        doc.getName(), false);
            } else if (isUsersRoleLink(doc)) {
                // For example, adding /.security/users/u1/r1.link adds role "r1" to identity "u1".
                doc.getSecuritySession().getSecurityAdministrator().addRoleToIdentity(
                        doc.getParentDocument().getName(),
                        stripLinkExt(doc.getName()));
            } else if (isSupervisedRoleLink(doc)) {
                // For example, adding /.security/roles/r1/r2.link calls addSupervisedRole with
                // "r1" and "r2".
                doc.getSecuritySession().getSecurityAdministrator().addSupervisedRole(
                        doc.getParentDocument().getName(),
                        stripLinkExt(doc.getName()));
            }
        }
    }

    private String stripLinkExt(String name) {
        // Drops the last five characters, so "r1.link" becomes "r1". The callers pass only names
        // that their link checks have matched against the ".link" ending.
        return name.substring(0, name.length() - ".link".length());
    }

    /**
     * These hold the names of role and user folders whose removal is in progress. Each entry is
     * pushed in beforeDocumentRemoved and popped in afterDocumentRemoved.
     */
    private CallStack removeRoleFolderCallStack = CallStack.newInstance();
    private CallStack removeUserFolderCallStack = CallStack.newInstance();

    public void beforeDocumentRemoved(RepositoryDocument doc) {
        if (DocumentMonitor.getInstance().isOn())
            DocumentMonitor.getInstance().fireBeforeDocumentRemoved(doc);
        if (isSuspended())
            return;
        if (!forceSecurity)
            return;
        try {
            RepositoryFolder parent = doc.getParentDocument();
            if (parent == null) {
                // Removed old root
                return;
            }
            // Only folder removals are recorded, because removing a single link needs no state
            // carried over to the after call.
            if (isRoleFolder(doc))
                removeRoleFolderCallStack.enter(doc.getName());
            else if (isUserFolder(doc))
                removeUserFolderCallStack.enter(doc.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void afterDocumentRemoved(RepositoryFolder parent, String name) {
        if (DocumentMonitor.getInstance().isOn())
            DocumentMonitor.getInstance().fireAfterDocumentRemoved(parent, name);
        if (isSuspended())
            return;
        if (!forceSecurity)
            return;
        try {
            if (parent == null) {
                // Old root
                return;
            }
            // The document is already gone at this point, so every check works from the parent and
            // the name alone.
            if (isRoleFolder(parent, name)) {
                session.getSecurityAdministrator().removeRole(name);
                // This pops the entry that beforeDocumentRemoved pushed for the same folder, so
                // both calls must pass the same suspension and forceSecurity checks.
                removeRoleFolderCallStack.leave();
            } else if (isUserFolder(parent, name)) {
                session.getSecurityAdministrator().removeIdentity(name);
                removeUserFolderCallStack.leave();
            } else if (isUsersRoleLink(parent, name)) {
                // While /.security/users/u1 is being removed, "u1" is on the stack, so removing
                // u1/r1.link inside it does not revoke the role. Removing r1.link on its own does
                // revoke it.
                if (!removeUserFolderCallStack.contains(parent.getName()))
                    session.getSecurityAdministrator().removeRoleFromIdentity(
                            parent.getName(),
                            stripLinkExt(name));
            } else if (isSupervisedRoleLink(parent, name)) {
                String roleName = stripLinkExt(name);
                // Works like the user case: links deleted while their role folder is being removed
                // are not revoked one by one.
                if (!removeRoleFolderCallStack.contains(parent.getName()))
                    session.getSecurityAdministrator().removeSupervisedRole(
                            parent.getName(),
                            stripLinkExt(name));
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only direct children of /.security/users count, except the ".annotations" entry; the kind of
     * the document is not checked.
     */
    public static boolean isUserFolder(RepositoryFolder parent, String docName) {
        if (parent == null)
            return false;
        return parent.getPath().equals("/.security/users") &&
                !".annotations".equals(docName);
    }

    public static boolean isUserFolder(RepositoryDocument doc) throws IOException {
        return isUserFolder(doc.getParentDocument(), doc.getName());
    }

    public static boolean isRoleFolder(RepositoryDocument parent, String docName) throws IOException {
        if (parent == null)
            return false;
        return parent.getPath().equals("/.security/roles") &&
                !".annotations".equals(docName);
    }

    public static boolean isRoleFolder(RepositoryDocument doc) throws IOException {
        return isRoleFolder(doc.getParentDocument(), doc.getName());
    }

    public static boolean isSupervisedRoleLink(RepositoryDocument doc) throws IOException {
        return isSupervisedRoleLink(doc.getParentDocument(), doc.getName());
    }

    public static boolean isSupervisedRoleLink(RepositoryFolder parent, String docName) throws IOException {
        if (parent == null)
            return false;
        String docPath = parent.getPath() + "/" + docName;
        // The document must lie under /.security/roles/, and its parent's parent must be
        // /.security/roles, so that it sits exactly two levels below. For a role folder itself,
        // the parent is /.security/roles and its parent is /.security, so the result is false.
        if (docPath.startsWith("/.security/roles/")) {
            RepositoryDocument roleFolder = parent;
            if (roleFolder.getParentDocument().getPath().equals("/.security/roles"))
                return docName.endsWith(".link");
            else
                return false;
        } else
            return false;
    }

    private boolean isUsersRoleLink(RepositoryDocument doc) throws IOException {
        return isUsersRoleLink(doc.getParentDocument(), doc.getName());
    }

    private boolean isUsersRoleLink(RepositoryFolder parent, String docName) throws IOException {
        if (parent == null)
            return false;
        String docPath = parent.getPath() + "/" + docName;
        // Same two-level rule as for supervised role links, applied under /.security/users.
        if (docPath.startsWith("/.security/users/")) {
            RepositoryDocument userFolder = parent;
            if (userFolder.getParentDocument().getPath().equals("/.security/users"))
                return docName.endsWith(".link");
            else
                return false;
        } else
            return false;
    }

    public void annotationSet(RepositoryDocument doc, String namespace, Object value) {
        if (isSuspended())
            return;
    }

    public void annotationUnset(RepositoryDocument doc, String namespace) {
        if (isSuspended())
            return;
    }

    public void beginWrite(final RepositoryDocument doc, DivertStreamManager dm) {
        if (isSuspended())
            return;
        // Only an exact match of the default role path triggers the listener; all other writes are
        // ignored.
        if ("/.security/defaultRole".equals(doc.getPath())) {
            dm.addStreamListener(new StreamListener() {
                // Runs when the written stream closes, so the new content can be read back through
                // the handler by its absolute path.
                public void onClose() {
                    try {
                        RepositoryDocument ddrDoc =
                                doc.getRepositoryHandler().getDocument("/.security/defaultRole");
                        // The whole document text becomes the default default role, without
                        // trimming.
                        String ddr = RepositoryUtils.readString(ddrDoc);
                        doc.getSecuritySession().getSecurityAdministrator().
                                setDefaultDefaultRole(
                                ddr);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                public void onFlush() {
                }
            });
        }
    }

    public void endWrite(RepositoryDocument doc) {
    }

    public ListenerConfigurator getConfigBean() {
        return null;
    }

    /**
     * Returns an empty array rather than null, so callers can iterate it directly.
     */
    public ExecutableActivity[] getActivities() {
        return new ExecutableActivity[0];
    }

    public String getAlias() {
        return ALIAS;
    }

    public void onInitialized(MemoryRepositoryHandler memoryRepositoryHandler) {
    }

    /**
     * These hooks return their inputs unchanged, so the listener never alters children, activities
     * or names.
     */
    public RepositoryDocument onGetChild(RepositoryFolder parent, String childName,
            RepositoryDocument doc) {
        return doc;
    }

    public Map onGetChildren(RepositoryFolder parent, Map docs) {
        return docs;
    }

    public Set onGetActivities(RepositoryDocument doc, Set activities) {
        return activities;
    }

    public String onSetName(RepositoryDocument doc, String name) {
        return name;
    }

    public void onInitialized(RepositoryHandler session) {
    }

    public void onSetStateMachineModel(StateMachine sm,
            com.ixnovia.model.StateMachine model) {
    }

    public void onStateConditionAdded(StateMachine sm, PriorityCondition cond) {
    }

    public void onStateConditionRemoved(StateMachine sm, PriorityCondition cond) {
    }

    public void onStateConditionChanged(StateMachine sm, PriorityCondition oldCond,
            PriorityCondition newCond) {
    }
}
