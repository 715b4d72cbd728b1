package com.ixnovia.util.io.dirbrowse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visits annotation documents, which lie at &lt;dir&gt;/.annotations/&lt;namespace&gt;/&lt;docName&gt;, and
 * passes each one to the handler registered for its namespace: first a handler added for that
 * exact name, otherwise the first handler whose NSCatcher catches it. A document no handler takes
 * is skipped and leaves the context as it was.
 */
public class AnnotationVisitor implements FileVisitor {

    /**
     * Exact-name handlers. Adding one for a name already present replaces it.
     */
    private final Map handlers = new HashMap();
    /**
     * catchers and catcherHandlers run in parallel: the handler at index i belongs to the catcher
     * at i. The order of adding sets which catcher is tried first.
     */
    private final List catchers = new ArrayList();
    private final List catcherHandlers = new ArrayList();

    public AnnotationVisitor() {
    }

    public void addHandler(String ns, NamespaceHandler handler) {
        handlers.put(ns, handler);
    }

    public void addHandler(NSCatcher catcher, NamespaceHandler handler) {
        catchers.add(catcher);
        catcherHandlers.add(handler);
    }

    /**
     * The namespace is the name of the folder holding the visited document.
     */
    public Object file(File root, File visited, Object ctx) throws DirectoryBrowser.VisitFileFailed {
        // Assumes visited has a parent folder, which the files chosen by AnnotationVisitFilter
        // always have.
        String ns = visited.getParentFile().getName();
        NamespaceHandler handler = (NamespaceHandler) handlers.get(ns);
        // Exact names are tried before any catcher, and the loop ends at the first catcher that
        // takes ns.
        for (int i = 0; handler == null && i < catchers.size(); i++) {
            if (((NSCatcher) catchers.get(i)).caught(ns))
                handler = (NamespaceHandler) catcherHandlers.get(i);
        }
        // An unhandled document passes ctx on as it came.
        if (handler == null)
            return ctx;
        return handler.handle(visited, ns, ctx);
    }

    /**
     * Converts or otherwise processes one annotation document of a namespace.
     */
    public interface NamespaceHandler {
        Object handle(File source, String ns, Object ctx) throws AnnotationHandlingFailed;
    }

    /**
     * Chooses the namespaces a handler takes when they are not named one by one.
     */
    public interface NSCatcher {
        boolean caught(String ns);
    }

    /**
     * A handler failed on one annotation document. No cause is set here: subclasses attach
     * theirs with initCause.
     */
    public static class AnnotationHandlingFailed extends DirectoryBrowser.VisitFileFailed {
        private final File source;
        private final String ns;

        public interface Diag {
            Object annotationHandlingFailed(AnnotationHandlingFailed trauma, Object ctx, File source, String ns);
        }

        public AnnotationHandlingFailed(File source, String ns) {
            // The message is the source path.
            super(source);
            this.source = source;
            this.ns = ns;
        }

        /**
         * Declared alongside the inherited diag. Trauma searches from the most derived class up,
         * so a handler implementing this Diag gets this call, and one implementing only
         * VisitFileFailed.Diag gets that one.
         */
        public Object diag(Diag diag, Object ctx) {
            return diag.annotationHandlingFailed(this, ctx, source, ns);
        }
    }
}
