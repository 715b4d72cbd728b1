package com.ixnovia.util.io.dirbrowse;

import java.io.File;

/**
 * Called by DirectoryBrowser for every entry its visit filter accepts. The value returned is the
 * context passed to the next call.
 */
public interface FileVisitor {

    /**
     * root is the browse root, not the folder of visited. Return ctx to leave it unchanged.
     */
    Object file(File root, File visited, Object ctx) throws DirectoryBrowser.VisitFileFailed;
}
