package com.ixnovia.util.io.dirbrowse;

import com.ixnovia.util.trauma.RuntimeTrauma;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Browse filter for the annotations of the documents directly in root: accepts the folder
 * root/.annotations and, inside it, the folders of the given namespaces, and nothing else.
 */
public class AnnotationBrowseFilter implements FileFilter {

    private final File annotations;
    private final Set namespaces;

    public AnnotationBrowseFilter(File root, String[] namespaces) throws Trauma {
        // Checked here, so a bad root fails when the filter is made, not midway through a browse.
        if (!root.isDirectory())
            throw new Trauma(root);
        // File.equals compares paths as written, so the files tested must be built from this same
        // root value, as listFiles on it does.
        this.annotations = new File(root, ".annotations");
        // Duplicate namespaces collapse into one.
        this.namespaces = new HashSet(Arrays.asList(namespaces));
    }

    public boolean accept(File pathname) {
        // Only these folders are walked. Other folders under root, and folders below a namespace
        // folder, are never entered.
        return annotations.equals(pathname) || isNamespaceFolder(pathname);
    }

    /**
     * True for root/.annotations/&lt;ns&gt; where ns is one of the given namespaces.
     */
    boolean isNamespaceFolder(File pathname) {
        // A pathname with no parent gives null here, which equals nothing, so it is rejected.
        return annotations.equals(pathname.getParentFile()) && namespaces.contains(pathname.getName());
    }

    /**
     * The root to browse is not a directory.
     */
    public static class Trauma extends Exception {
        private final File root;

        public interface Diag {
            Object trauma(Trauma trauma, Object ctx, File root);
        }

        public Trauma(File root) {
            super("Not a directory: " + root.getPath());
            this.root = root;
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.trauma(this, ctx, root);
        }

        public final class Runtime extends RuntimeTrauma {
            /**
             * RuntimeTrauma.getCause reads this field by name through getField, so it must stay
             * public and be named trauma.
             */
            public Trauma trauma = Trauma.this;
        }
    }
}
