/*
 * Builds a converted copy of a repository's security metadata next to the old copy. The
 * constructor prepares the .security-new tree, including annotation folders for users and for
 * roles. convert then copies the plain directory structure of .security, skipping every CVS and
 * .annotations entry. After that it browses the old users and roles folders and routes each
 * selected annotation to a converter, which writes into the matching new annotation folder. Each
 * failure is wrapped in a nested checked exception with its own Diag interface, so a caller can
 * dispatch on the kind of failure.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.util.io.Streams;
import com.ixnovia.util.io.dirbrowse.AnnotationBrowseFilter;
import com.ixnovia.util.io.dirbrowse.AnnotationVisitFilter;
import com.ixnovia.util.io.dirbrowse.AnnotationVisitor;
import com.ixnovia.util.io.dirbrowse.DirectoryBrowser;
import com.ixnovia.util.io.dirbrowse.FileVisitor;
import com.ixnovia.util.trauma.Trauma;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 *  Script for converting security repository metadata.
 */

public class ConvertSecurity {
    
    /**
     * Used by the copy visitor to log every path it copies.
     */
    private static final Logger log = Logger.getLogger(ConvertSecurity.class.getName());

    /**
     * Repository root. Source data is read from its .security subfolder.
     */
    private final File root;
    /**
     * Annotation folders of the new users and roles trees, which receive the converted
     * annotations. The constructor creates them because the structure copy skips every
     * .annotations entry.
     */
    private final File usersAnot;
    private final File rolesAnot;
    /**
     * Target tree .security-new under root. The copy visitor resolves relative paths against it.
     */
    private final File newVersion;
    
    public ConvertSecurity(File root) {
        this.root = root;
        // Each level is made with mkdir, which creates a single directory. So the order matters
        // (newVersion, then users and roles, then their .annotations children), and root must
        // already exist. Folders that already exist are kept and reused.
        this.newVersion = new File(root, ".security-new");
        if (!this.newVersion.exists())
            this.newVersion.mkdir();
        File users = new File(newVersion, "users");
        if (!users.exists())
            users.mkdir();
        this.usersAnot = new File(users, ".annotations");
        if (!this.usersAnot.exists())
            this.usersAnot.mkdir();
        File roles = new File(newVersion, "roles");
        if (!roles.exists())
            roles.mkdir();
        
        this.rolesAnot = new File(roles, ".annotations");
        if (!this.rolesAnot.exists())
            this.rolesAnot.mkdir();
    }
    
    public void convert() throws CannotInitializeAnnotationBrowserFilterForRoles, CannotBrowseUsersAnnotations, CannotBrowseRolesAnnotations, CannotCopyStructure, CannotInitializeAnnotationBrowserFilterForUsers {
        convertSecurityAnnotations();
    }

    private void convertSecurityAnnotations() throws CannotBrowseUsersAnnotations, CannotBrowseRolesAnnotations, CannotCopyStructure, CannotInitializeAnnotationBrowserFilterForUsers, CannotInitializeAnnotationBrowserFilterForRoles {
        // The steps run in order. An exception from one step propagates, so the later steps do not
        // run.
        copyStructure();
        convertUsers();
        convertRoles();
	}
    
    /**
     * Copies the old security tree, without CVS and annotation folders, into the new version.
     */
    private void copyStructure() throws CannotCopyStructure {
        // Both filters reject entries named CVS or .annotations. Old annotation data is not copied
        // as files; convertUsers and convertRoles convert it instead.
        DirectoryBrowser browser = new DirectoryBrowser(new File(root, ".security"), new FileFilter() {
            public boolean accept(File pathname) {
                return !"CVS".equals(pathname.getName()) && !".annotations".equals(pathname.getName());
            }
        }, new FileFilter() {
            public boolean accept(File pathname) {
                return !"CVS".equals(pathname.getName()) && !".annotations".equals(pathname.getName());
            }       
        });
        try {
            // A null visitor context is passed, and CopyStructureVisitor does not read it.
            browser.browse(new CopyStructureVisitor(), null);
        } catch (DirectoryBrowser.BaseTrauma e) {
            throw new CannotCopyStructure(e);
        }
    }
    
    private void convertRoles() throws CannotBrowseRolesAnnotations, CannotInitializeAnnotationBrowserFilterForRoles {
        File srcRoles = new File(root, ".security/roles");
        AnnotationVisitFilter visitFilter;
        try {
            // Only the IsAdmin and IsEnabled annotations are selected for roles. A failure to
            // build the filter is rewrapped as the roles-specific trauma.
            visitFilter = new AnnotationVisitFilter(srcRoles, new String[] {
            "com.ixnovia.security.IsAdmin",
            "com.ixnovia.security.IsEnabled"
            });
        } catch (AnnotationBrowseFilter.Trauma e) {
            throw new CannotInitializeAnnotationBrowserFilterForRoles(e);
        }
        // The same filter object supplies the browse filter and also serves as the visit filter.
        DirectoryBrowser br = new DirectoryBrowser(srcRoles, visitFilter.getBrowseFilter(), visitFilter);
        AnnotationVisitor visitor = new AnnotationVisitor();
        // One scalar handler is shared by both role annotation names. It targets the roles
        // annotation folder under the com.ixnovia.security.config namespace.
        ScalarAnnot2XMLPropConv scalarHandler = new ScalarAnnot2XMLPropConv(rolesAnot, "com.ixnovia.security.config");
        visitor.addHandler("com.ixnovia.security.IsAdmin", scalarHandler);
        visitor.addHandler("com.ixnovia.security.IsEnabled", scalarHandler);
        
        try {
            br.browse(visitor, null);
        } catch (DirectoryBrowser.BaseTrauma e) {
            throw new CannotBrowseRolesAnnotations(e);
        }
    }
    
    private void convertUsers() throws CannotBrowseUsersAnnotations, CannotInitializeAnnotationBrowserFilterForUsers {
        File srcUsers = new File(root, ".security/users");
        AnnotationVisitFilter visitFilter;
        try {
            // Users carry four annotations. Each is mapped below to a handler by the kind of value
            // it holds: DefaultRole and IsEnabled are scalars, Password is a byte array and
            // Properties is a property set.
            visitFilter = new AnnotationVisitFilter(srcUsers, new String[] {
                "com.ixnovia.security.DefaultRole",
                "com.ixnovia.security.Password",
                "com.ixnovia.security.IsEnabled",
                "com.ixnovia.security.Properties"
            });
        } catch (AnnotationBrowseFilter.Trauma e) {
            throw new CannotInitializeAnnotationBrowserFilterForUsers(e);
        }
        DirectoryBrowser br = new DirectoryBrowser(srcUsers, visitFilter.getBrowseFilter(), visitFilter);
        AnnotationVisitor visitor = new AnnotationVisitor();
        ScalarAnnot2XMLPropConv scalarHandler = new ScalarAnnot2XMLPropConv(usersAnot, "com.ixnovia.security.config");
        PropsAnnot2XMLPropConv propsHandler = new PropsAnnot2XMLPropConv(usersAnot, "com.ixnovia.security.config");
        ByteArrayAnnot2XMLPropConv byteArrayHandler = new ByteArrayAnnot2XMLPropConv(usersAnot, "com.ixnovia.security.config");
        visitor.addHandler("com.ixnovia.security.DefaultRole", scalarHandler);
        visitor.addHandler("com.ixnovia.security.Password", byteArrayHandler);
        visitor.addHandler("com.ixnovia.security.IsEnabled", scalarHandler);
        visitor.addHandler("com.ixnovia.security.Properties", propsHandler);
        
        try {
            br.browse(visitor, null);
        } catch (DirectoryBrowser.BaseTrauma e) {
            throw new CannotBrowseUsersAnnotations(e);
        }
    }
    
    /**
     * Mirrors each visited file or directory into newVersion, at the same path relative to the
     * browse root.
     */
    private class CopyStructureVisitor implements FileVisitor {

        public Object file(File root, File visited, Object visitorContext) throws DirectoryBrowser.VisitFileFailed {
            log.info("Copying " + visited.getAbsolutePath());
            // Builds the path relative to root by walking up through the parents, prepending the
            // name and then a separator at each step. For root .security and visited
            // .security/users/alice, the buffer becomes /alice and then /users/alice. Resolved
            // against newVersion, that gives .security-new/users/alice. If root is never reached,
            // the loop stops when the parent is null.
            File p = visited;
            StringBuffer relPathBuf = new StringBuffer();
            while (p != null && !p.equals(root)) {
                relPathBuf.insert(0, p.getName());
                p = p.getParentFile();
                relPathBuf.insert(0, File.separatorChar);
            }
            File newFile = new File(newVersion, relPathBuf.toString());
            // A directory is created with a single mkdir, so its parent must already exist in the
            // new tree.
            if (visited.isDirectory()) {
                newFile.mkdir();
            } else {
                try {
                    newFile.createNewFile();
                } catch (IOException e) {
                    new CannotCreateTargetFile(visited, newFile, e);
                }
                try {
                    // A copy failure is thrown as CannotCopyFromSourceToTargetFile, a
                    // VisitFileFailed, so it matches the throws clause of file().
                    Streams.copy(new FileInputStream(visited), new FileOutputStream(newFile));
                } catch (IOException e) {
                    throw new CannotCopyFromSourceToTargetFile(visited, newFile, e);
                }
            }
            return null;
        }
    }
    
    /**
     * Command-line entry point. args[0] is the repository root.
     */
    public static void main(String[] args) throws BaseTrauma {
        new ConvertSecurity(new File(args[0])).convert();
    }

        /**
         * Common base of the checked traumas that convert declares. Each subclass overloads diag
         * with its own Diag interface.
         */
        public static abstract class BaseTrauma extends Exception {

            public BaseTrauma(String message, Throwable cause) {
                super(message, cause);
            }

            /**
             * Passes this trauma, the combined Diag class, the diagnostic object and the context
             * to Trauma.diagClass.
             */
            public Object diag(Diag diag, Object context) {
                return Trauma.diagClass(this, Diag.class, diag, context);
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag extends 
            CannotBrowseRolesAnnotations.Diag,
            CannotBrowseUsersAnnotations.Diag,
            CannotInitializeAnnotationBrowserFilterForUsers.Diag,
            CannotInitializeAnnotationBrowserFilterForRoles.Diag,
            CannotCopyStructure.Diag,
            CannotCreateTargetFile.Diag {
            }

            /**
             * Use to raise this trauma in a RuntimeException
             */
            public class Runtime extends RuntimeException {
                /**
                 * Refers to the enclosing trauma, so code that catches the unchecked wrapper can
                 * get back the checked instance.
                 */
                public final BaseTrauma trauma = BaseTrauma.this;
            }
            
        }
        
        /**
         * Raised when browsing the old users folder fails. The message is empty and the browser's
         * exception is the cause.
         */
        public static class CannotBrowseUsersAnnotations extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotBrowseUsersAnnotations trauma = CannotBrowseUsersAnnotations.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotBrowseUsersAnnotations(CannotBrowseUsersAnnotations trauma, Object diagCtx, DirectoryBrowser.BaseTrauma cause);
            }
            
            public CannotBrowseUsersAnnotations(DirectoryBrowser.BaseTrauma cause) {
                super("", cause);
            }

            /**
             * The cast holds because the only constructor takes a DirectoryBrowser.BaseTrauma as
             * the cause.
             */
            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotBrowseUsersAnnotations(this, diagCtx, (DirectoryBrowser.BaseTrauma)getCause());
            }
        }
        
        /**
         * Raised when browsing the old roles folder fails. The browser's exception is the cause,
         * and diag casts it back the same way.
         */
        public static class CannotBrowseRolesAnnotations extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotBrowseRolesAnnotations trauma = CannotBrowseRolesAnnotations.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotBrowseRolesAnnotations(CannotBrowseRolesAnnotations trauma, Object diagCtx, DirectoryBrowser.BaseTrauma cause);
            }
            
            public CannotBrowseRolesAnnotations(DirectoryBrowser.BaseTrauma cause) {
                super("", cause);
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotBrowseRolesAnnotations(this, diagCtx, (DirectoryBrowser.BaseTrauma)getCause());
            }
        }
        
        /**
         * Raised when the AnnotationVisitFilter for the users folder cannot be created. The only
         * constructor guarantees the cause type that diag casts to.
         */
        public static class CannotInitializeAnnotationBrowserFilterForUsers extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotInitializeAnnotationBrowserFilterForUsers trauma = CannotInitializeAnnotationBrowserFilterForUsers.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotInitializeAnnotationBrowserFilterForUsers(CannotInitializeAnnotationBrowserFilterForUsers trauma, Object diagCtx, AnnotationBrowseFilter.Trauma cause);
            }
            
            public CannotInitializeAnnotationBrowserFilterForUsers(AnnotationBrowseFilter.Trauma cause) {
                super("", cause);
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotInitializeAnnotationBrowserFilterForUsers(this, diagCtx, (AnnotationBrowseFilter.Trauma)getCause());
            }
        }
        
        /**
         * Raised when the AnnotationVisitFilter for the roles folder cannot be created.
         */
        public static class CannotInitializeAnnotationBrowserFilterForRoles extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotInitializeAnnotationBrowserFilterForRoles trauma = CannotInitializeAnnotationBrowserFilterForRoles.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotInitializeAnnotationBrowserFilterForRoles(CannotInitializeAnnotationBrowserFilterForRoles trauma, Object diagCtx, AnnotationBrowseFilter.Trauma cause);
            }
            
            public CannotInitializeAnnotationBrowserFilterForRoles(AnnotationBrowseFilter.Trauma cause) {
                super("", cause);
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotInitializeAnnotationBrowserFilterForRoles(this, diagCtx, (AnnotationBrowseFilter.Trauma)getCause());
            }
        }
        
        /**
         * Raised when the structure copy of .security fails while browsing.
         */
        public static class CannotCopyStructure extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotCopyStructure trauma = CannotCopyStructure.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotCopyStructure(CannotCopyStructure trauma, Object diagCtx, DirectoryBrowser.BaseTrauma cause);
            }
            
            public CannotCopyStructure(DirectoryBrowser.BaseTrauma cause) {
                super("", cause);
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotCopyStructure(this, diagCtx, (DirectoryBrowser.BaseTrauma)getCause());
            }
        }
        
        /**
         * Keeps the source and target files and puts both paths into the message, in the form
         * source:<path> target:<path>.
         */
        public static class CannotCreateTargetFile extends BaseTrauma {

            public final class Runtime extends RuntimeException {
                public CannotCreateTargetFile trauma = CannotCreateTargetFile.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotCreateTargetFile(CannotCreateTargetFile trauma, Object diagCtx, File source, File target, IOException cause);
            }
            
            private final File source;
            private final File target;

            public CannotCreateTargetFile(File source, File target, IOException cause) {
                super("source:" + source.getPath() + " target:" + target.getPath(), cause);
                this.source = source;
                this.target = target;
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotCreateTargetFile(this, diagCtx, source, target, (IOException)getCause());
            }
        }
        
        /**
         * Extends DirectoryBrowser.VisitFileFailed rather than BaseTrauma, so the copy visitor can
         * throw it from file().
         */
        public static class CannotCopyFromSourceToTargetFile extends DirectoryBrowser.VisitFileFailed {

            public final class Runtime extends RuntimeException {
                public CannotCopyFromSourceToTargetFile trauma = CannotCopyFromSourceToTargetFile.this;
            }
            
            /**
             * Diagnostic interface.
             */
            public static interface Diag {
                Object cannotCopyFromSourceToTargetFile(CannotCopyFromSourceToTargetFile trauma, Object diagCtx, File source, File target, IOException cause);
            }
            
            private final File source;
            private final File target;

            public CannotCopyFromSourceToTargetFile(File source, File target, IOException cause) {
                super(source);
                // The superclass constructor takes only the visited file, so the IOException is
                // attached afterwards. initCause can set a cause only once.
                initCause(cause);
                this.source = source;
                this.target = target;
            }

            public Object diag(Diag diag, Object diagCtx) {
                return diag.cannotCopyFromSourceToTargetFile(this, diagCtx, source, target, (IOException)getCause());
            }
        }
}
