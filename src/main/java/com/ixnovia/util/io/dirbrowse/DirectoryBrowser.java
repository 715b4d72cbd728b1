package com.ixnovia.util.io.dirbrowse;

import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.trauma.Trauma;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Walks a directory tree below root, in name order. Every entry (file or folder) accepted by the
 * visit filter is handed to the visitor, and every folder accepted by the browse filter is then
 * walked in turn. The visitor's result is the context for the next entry.
 */
public class DirectoryBrowser {

    private final File root;
    private final FileFilter browseFilter;
    private final FileFilter visitFilter;

    public DirectoryBrowser(File root, FileFilter browseFilter, FileFilter visitFilter) {
        this.root = root;
        this.browseFilter = browseFilter;
        this.visitFilter = visitFilter;
    }

    /**
     * Returns the context left by the last visit, or ctx when nothing was visited.
     */
    public Object browse(FileVisitor visitor, Object ctx) throws BaseTrauma {
        return browse(root, visitor, ctx);
    }

    private Object browse(File dir, FileVisitor visitor, Object ctx) throws BaseTrauma {
        // null when dir is not a directory or cannot be read. This includes a root that is not a
        // folder.
        File[] files = dir.listFiles();
        if (files == null)
            throw new CannotListDirectory(dir);
        // File.compareTo compares path strings, so the order is by name, case-insensitively on
        // Windows.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // A folder is visited before its content, so a visitor can create it first.
            if (visitFilter.accept(f))
                ctx = visitor.file(root, f, ctx);
            // The two filters are independent: a folder can be walked without being visited, or
            // visited without being walked. Files are never walked.
            if (f.isDirectory() && browseFilter.accept(f))
                ctx = browse(f, visitor, ctx);
        }
        return ctx;
    }

    /**
     * Common base of the failures of a browse. diag dispatches to the Diag method of the concrete
     * subclass.
     */
    public static abstract class BaseTrauma extends Exception {

        protected BaseTrauma(String message) {
            super(message);
        }

        /**
         * Joins both Diags so one handler can receive every kind of browse failure.
         */
        public interface Diag extends VisitFileFailed.Diag, CannotListDirectory.Diag {
        }

        public Object diag(Diag diag, Object ctx) {
            // Finds the subclass's own diag, e.g. VisitFileFailed.diag for a VisitFileFailed. The
            // method taking this Diag is excluded so it is not entered again. Returns ctx when no
            // subclass method matches.
            return Trauma.diagClass(this, Diag.class, diag, ctx);
        }

        public final class Runtime extends RuntimeTrauma {
            /**
             * Read by name in RuntimeTrauma.getCause, so it must stay public and be named trauma.
             */
            public final BaseTrauma trauma = BaseTrauma.this;
        }
    }

    /**
     * The visitor failed on one entry. No cause is set here: subclasses attach theirs with
     * initCause.
     */
    public static class VisitFileFailed extends BaseTrauma {
        private final File visited;

        public interface Diag {
            Object visitFileFailed(VisitFileFailed trauma, Object ctx, File visited);
        }

        public VisitFileFailed(File visited) {
            // The message is the visited path.
            super(visited.getPath());
            this.visited = visited;
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.visitFileFailed(this, ctx, visited);
        }
    }

    /**
     * The content of a folder could not be listed.
     */
    public static class CannotListDirectory extends BaseTrauma {
        private final File dir;

        public interface Diag {
            Object cannotListDirectory(CannotListDirectory trauma, Object ctx, File dir);
        }

        public CannotListDirectory(File dir) {
            super(dir.getPath());
            this.dir = dir;
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotListDirectory(this, ctx, dir);
        }
    }
}
