/*
 * Supplies a list repository's documents by searching a folder once and caching the hits.
 * getDocuments walks the folder's children with a SearchVisitor, which keeps items the filter
 * accepts; when a search text is set, it keeps only those whose content or annotation documents
 * contain that text. Each hit carries an originalPath annotation. Documents accepted by the link
 * filter are opened as links in new sessions and searched too, up to diveInLevels deep. Those
 * sessions are closed when the calling session closes, and after the search their jar-saving flag
 * is switched off.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.repository.DefaultRepositorySessionListener;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.memory.jar.JarIOFactory;
import com.ixnovia.repository.impl.memory.jar.JarIOFactoryConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchDocsProvider implements DocumentCollectionProvider {

    private static final Logger logger =
            Logger.getLogger(SearchDocsProvider.class.getName());

    /**
     * Applied to every visited item. The search text, if set, is checked only on items this filter
     * accepts.
     */
    private final DocumentFilter filter;

    /**
     * A null value turns off link following.
     */
    private final DocumentFilter linkFilter;

    /**
     * When true, the visitor descends into folders; otherwise it sees only direct children.
     */
    private final boolean recursive;

    /**
     * The search text. When null, acceptance by the filter alone makes an item a hit.
     */
    private final String occurence;

    /**
     * Charset name used for reading content. Null means the platform default.
     */
    private final String encoding;

    /**
     * Maximum link depth. With 0, no links are followed; with 1, links in curFolder's tree are
     * followed but links found inside linked trees are not.
     */
    private final int diveInLevels;

    private final SearchDocsProviderFactory.SearchMode searchMode;

    /**
     * Sessions opened for followed links, kept so they can be closed and have their jar flag set.
     */
    private final List<RepositoryHandler> linkedSessions =
            new ArrayList<RepositoryHandler>();

    /**
     * Null until the first getDocuments call, then the cached result.
     */
    private java.util.List<Entry> entries;

    private final RepositoryFolder curFolder;

    private boolean saveJarFlag;

    /** Create a new SearchDocsProvider Objekt */
    public SearchDocsProvider(
            DocumentFilter filter,
            DocumentFilter linkFilter,
            boolean recursive,
            String occurence,
            String encoding,
            RepositoryFolder curFolder,
            int diveInLevels,
            SearchDocsProviderFactory.SearchMode searchMode) {
        this.filter = filter;
        this.linkFilter = linkFilter;
        this.recursive = recursive;
        this.occurence = occurence;
        this.encoding = encoding;
        this.curFolder = curFolder;
        this.diveInLevels = diveInLevels;
        this.searchMode = searchMode;
    }

    public Collection<Entry> getDocuments(BridgedRepositoryHandler session)
            throws IOException {

        // The search runs only once. Later calls return the same list, even when they pass a
        // different session.
        if (entries != null) {
            return entries;
        }
        entries = new ArrayList<Entry>();

        // The listener reads linkedSessions only at closing time, so sessions opened during the
        // walk are closed as well.
        session.addListener(
                new DefaultRepositorySessionListener() {
					@Override
					public void closing(RepositoryHandler session) {
						for (RepositoryHandler s : linkedSessions)
							s.close();
					}
                });
        // Starts with an empty prefix at depth 0, so top-level hits keep their plain path.
        curFolder.acceptChildren(
                new SearchVisitor(entries, ""),
                null);

        // Called after the walk so that it reaches every linked session opened during it.
        setSaveJarWhenClosed(false);

        return entries;
    }

    public void setSaveJarWhenClosed(boolean flag) {
        saveJarFlag = flag;
        for (RepositoryHandler linkedSession : linkedSessions) {
            ActiveSessionListener[] jarls =
                    linkedSession.getListeners(JarIOFactory.class);
            if (jarls.length > 0) {
                ((JarIOFactoryConfiguration) ((JarIOFactory) jarls[0])
                        .getConfigBean()).setSaveWhenClosed(flag);
            }
        }
    }

    public boolean getSaveJarWhenClosed() {
        return saveJarFlag;
    }

    private class SearchVisitor implements RepositoryVisitor {

        private final List<Entry> entries;

        private final String linkPrefix;

        /**
         * Link depth of this visitor; the top-level visitor has 0.
         */
        private final int dive;

        /**
         * Create a new SearchVisitor object.
         *
         * @param col The collection.
         */
        public SearchVisitor(List<Entry> col, String prefix) {
            this(col, prefix, 0);
        }

        /**
         * Create a new SearchVisitor object.
         *
         * @param col The collection.
         */
        public SearchVisitor(List<Entry> col, String prefix, int dive) {
            this.entries = col;
            this.linkPrefix = prefix;
            this.dive = dive;
        }

        private void addEntry(RepositoryDocument doc) {
            Map<String, Object> addAnnots = new HashMap<String, Object>();
            // The path is prefixed by the chain of followed links, each ending in "!". If a link's
            // path is /a.jar and a hit inside it has path /x.txt, originalPath is /a.jar!/x.txt.
            addAnnots.put("originalPath", linkPrefix + doc.getPath());
            entries.add(new Entry(doc, addAnnots));
        }

        public void visit(RepositoryDocument doc, Object data) {
            try {
                // The hit test and the link following below run independently, so one document can
                // be both a hit and a followed link.
                if (filter.isAccepted(doc)) {
                    if (occurence == null) {
                        addEntry(doc);
                    } else {
                        searchForOccurence(doc);
                    }
                }
                if (dive < diveInLevels
                        && linkFilter != null
                        && linkFilter.isAccepted(doc)) {
                    // Documents that do not resolve as links are passed over here.
                    DocumentLink link = doc.resolveAsLink();
                    if (link != null) {
                        RepositoryHandler linkedSession =
                                link.createSession(null, null);
                        linkedSessions.add(linkedSession);
                        // The nested visitor shares the entries list, extends the prefix and
                        // raises the depth by one.
                        linkedSession.getCurrentFolder().acceptChildren(
                                new SearchVisitor(
                                        entries,
                                        linkPrefix + doc.getPath() + "!",
                                        dive + 1),
                                null);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from the filter or the link, is logged and skips only
                // the rest of this item.
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        public void visit(RepositoryFolder folder, Object data) {
            try {
                if (filter.isAccepted(folder)) {
                    if (occurence == null) {
                        addEntry(folder);
                    } else {
                        searchForOccurence(folder);
                    }
                }
                // The same visitor descends, so depth and prefix stay the same inside subfolders.
                // Folders are never checked against the link filter.
                if (recursive) {
                    folder.acceptChildren(this, null);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        private void searchForOccurence(RepositoryDocument doc)
                throws IOException {

            // Content is searched only for non-folders, and not in annotations-only mode.
            if (searchMode != SearchDocsProviderFactory.SearchMode.SEARCH_IN_ANNOTATIONS_ONLY) {
                if (!(doc instanceof RepositoryFolder) && searchFor(doc)) {
                    addEntry(doc);
                }
            }

            if (searchMode == SearchDocsProviderFactory.SearchMode.SEARCH_IN_DOCUMENTS_AND_ANNOTATIONS
                    || searchMode == SearchDocsProviderFactory.SearchMode.SEARCH_IN_ANNOTATIONS_ONLY) {
                // The default annotation document is searched first, then one per namespace. Each
                // match becomes its own entry, so one document can yield several entries.
                RepositoryDocument adoc = doc.getAnnotationDocument(false);
                if (adoc != null && searchFor(adoc)) {
                    addEntry(adoc);
                }

                String nss[] = doc.getNamespaces();
                for (String ns : nss) {
                    adoc = doc.getAnnotationDocument(ns, false);
                    if (adoc != null && searchFor(adoc)) {
                        addEntry(adoc);
                    }
                }
            }
        }

        private boolean searchFor(RepositoryDocument doc) throws IOException {

            Reader rd;
            // Without an encoding, the platform default charset is used.
            if (encoding == null) {
                rd = new BufferedReader(
                        new InputStreamReader(doc.getInputStream()));
            } else {
                rd = new BufferedReader(
                        new InputStreamReader(
                                doc.getInputStream(),
                                encoding));
            }

            // An empty search text matches without reading anything: the loop does not run, and 0
            // equals the length 0.
            int occIndex = 0;
            try {
                // Stops at the first full match or end of input. On a mismatch the match falls back
                // to the longest tail of the text read that still begins the search text, so "aab"
                // is found in "aaab".
                for (int c = rd.read(); c >= 0 && occIndex < occurence.length();
                        c = rd.read()) {
                    if (c == occurence.charAt(occIndex)) {
                        occIndex++;
                    } else {
                        // The do-loop drops at least one character and stops no later than the
                        // empty string, which every text starts with. For example, searching "abc"
                        // after reading "ab" then "x" gives "abx", "bx", "x", "", so occIndex
                        // becomes 0.
                        String seen = occurence.substring(0, occIndex) + (char) c;
                        do {
                            seen = seen.substring(1);
                        } while (!occurence.startsWith(seen));
                        occIndex = seen.length();
                    }
                }
            } finally {
                // Closing the buffered reader also closes the document's stream, even when reading
                // fails.
                rd.close();
            }

            return (occIndex == occurence.length());
        }
    }
}
