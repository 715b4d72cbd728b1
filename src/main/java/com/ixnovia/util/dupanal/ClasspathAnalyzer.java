package com.ixnovia.util.dupanal;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.io.Streams;
import com.ixnovia.util.thread.CallStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Walks the resources of classpath modules (jar documents of the current repository session)
 * and reports them to a Visitor.
 */
public class ClasspathAnalyzer {

    /**
     * Receives the modules and the resources found in them.
     */
    public interface Visitor {

        void moduleVisited(ClasspathAnalyzer anal, RepositoryDocument moduleDoc);

        /**
         * resource is a document of the module opened as a jar session, so its path is the
         * resource's path inside the module, e.g. "/META-INF/MANIFEST.MF".
         */
        void resourceVisited(ClasspathAnalyzer anal, String modulePath, RepositoryDocument resource);
    }

    /**
     * The modules whose moduleVisited is running in this thread.
     */
    private final CallStack visiting = CallStack.newInstance();

    /**
     * Calls moduleVisited for the document at modulePath. When the visitor analyzes that module
     * again from moduleVisited, the inner call opens it as a jar session and calls
     * resourceVisited for each document in it (folders are walked, not reported).
     */
    public void analyzeModule(String modulePath, Visitor visitor) throws IOException {
        // The module is looked up in the current repository session of the calling thread.
        RepositoryDocument module = RepositoryController.getCurrentSession().getDocument(modulePath);
        if (module == null)
            throw new IOException("Module " + modulePath + " does not exist.");
        // The first call for a path only notifies the visitor. Resources are reported only when
        // the visitor calls again for the same path from moduleVisited, in the same thread.
        if (!visiting.contains(modulePath)) {
            visiting.enter(modulePath);
            try {
                visitor.moduleVisited(this, module);
            } finally {
                // Leaving in finally keeps a throwing visitor from leaving the path marked, which
                // would make a later call report resources without moduleVisited.
                visiting.leave();
            }
            return;
        }
        // read here, so the module's stream is closed whatever the jar session does with its input
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole module is held in memory while its resources are visited.
        Streams.copy(module.getInputStream(), bos);
        RepositoryHandler jarSession = RepositoryUtils.openJarSession(new ByteArrayInputStream(bos.toByteArray()));
        try {
            visitResources(jarSession.getRootFolder(), modulePath, visitor);
        } finally {
            // The jar session is closed even when the visitor throws.
            jarSession.close();
        }
    }

    private void visitResources(RepositoryFolder folder, String modulePath, Visitor visitor) throws IOException {
        RepositoryDocument[] docs = folder.getDocuments();
        for (int i = 0; i < docs.length; i++) {
            // Folders are walked depth-first in the order that getDocuments returns.
            if (docs[i] instanceof RepositoryFolder)
                visitResources((RepositoryFolder) docs[i], modulePath, visitor);
            else
                visitor.resourceVisited(this, modulePath, docs[i]);
        }
    }
}
