package com.ixnovia.util.io.dirbrowse;

import java.io.File;
import java.io.FileFilter;

/**
 * Visit filter for the annotation documents of the given namespaces of the documents directly in
 * root, that is the files root/.annotations/&lt;ns&gt;/&lt;docName&gt;. getBrowseFilter gives the
 * matching browse filter, which leads DirectoryBrowser to exactly those files.
 */
public class AnnotationVisitFilter implements FileFilter {

    private final AnnotationBrowseFilter browseFilter;

    public AnnotationVisitFilter(File root, String[] namespaces) throws AnnotationBrowseFilter.Trauma {
        // Fails with Trauma when root is not a directory.
        this.browseFilter = new AnnotationBrowseFilter(root, namespaces);
    }

    public AnnotationBrowseFilter getBrowseFilter() {
        return browseFilter;
    }

    public boolean accept(File pathname) {
        // isFile keeps the namespace folders themselves from being visited. Only files whose
        // parent is a namespace folder pass.
        return pathname.isFile() && browseFilter.isNamespaceFolder(pathname.getParentFile());
    }
}
