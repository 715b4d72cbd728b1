/*
 * Keeps document contents in memory as byte arrays in a map keyed by document id, and plugs that
 * storage into each document's filter chain. Whenever documents are looked up, listed or added,
 * hookFilter inserts an IOFactory at the head of a non-folder document's filter manager and syncs
 * a memory document's size with its buffer. The IOFactory's input filter returns a stream over the
 * stored bytes, and its output filter returns a ByteArrayOS that stores what was written only when
 * it is closed. Removing a document drops its buffer.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.repository.DefaultRepositorySessionListener;
import com.ixnovia.repository.FilterConfigurator;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.DefaultInputFilter;
import com.ixnovia.repository.impl.DefaultOutputFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A default session listener ensuring input / output access on documents owned by a repository
 * session.
 *
 */
public class DefaultIOFactory extends DefaultRepositorySessionListener{


    
    /**
     * Maps a document id to its current byte[] content; each write replaces the entry with a new
     * array rather than modifying the old one.
     */
    Map buffers = new HashMap();
    
    protected final ListenerConfigurator config;

    protected final RepositoryHandler session;
    
    
    
    
    /**
     * Constructor. Creates and configure a new DefaultIOFactory.
     * @param session
     * @param config
     */
    public DefaultIOFactory(RepositoryHandler session, ListenerConfigurator config) {
        this.config = config;
        this.session = session;
    }
    

    /**
     * @param doc The document whose content is stored
     * @param buffer The buffer freshly written through an output stream
     */
    protected void putBuffer(RepositoryDocument doc, byte[] buffer) {
        // Also keeps a memory document's size equal to the stored length.
        buffers.put(doc.getId(), buffer);        
        if (doc instanceof MemoryRepositoryDocument)
            ((MemoryRepositoryDocument)doc).portion.size = buffer.length;
    }
    
    
    @Override
    public void beforeDocumentRemoved(RepositoryDocument doc) {
        // Drops the document's content so its id no longer maps to a buffer.
        removeBuffer(doc);
    }
    
    
    
    @Override
    public void afterDocumentRemoved(RepositoryFolder parent, String path) {
        // does nothing
    }



    
    /**
     * Removes the byte buffer associated to the document.
     *
     */
    protected void removeBuffer(RepositoryDocument doc) {
        buffers.remove(doc.getId());
    }
    
    
    /**
     * Returns the initial content of a document that has no buffer yet.
     * Called by newInput the first time such a document is read.
     */
    protected byte[] initBuffer(RepositoryDocument doc) {
        // Subclasses can override this to supply initial content; the default is empty, so a new
        // document reads as zero bytes.
        return new byte[0];
    }
    
    
    /**
     * Retrieve an input stream on the buffered content of the document,
     * initializing the buffer if none exists yet.
     * @throws IOException 
     *
     */
    protected InputStream newInput(RepositoryDocument doc) throws IOException {        
        Object id = doc.getId();
        // The initial buffer is stored, so initBuffer runs at most once per id until that buffer
        // is removed.
        if (buffers.containsKey(id) == false)
            buffers.put(id, initBuffer(doc));
        // ByteArrayInputStream reads the array held in the map at this moment; a later write
        // stores a new array, so an already open stream keeps the old content.
        return new ByteArrayInputStream((byte[])buffers.get(id));
        
    }
    
    
    /**
     * Retrieve an output stream. If the stream concatenates or replaces data depends
     * on append.
     * @param doc
     * @param append
     * @throws IOException
     */
    protected OutputStream newOutput(RepositoryDocument doc, boolean append) throws IOException{
        // Nothing reaches the buffer map until the returned stream is closed.
        return new ByteArrayOS(doc, append);
    }
    
    
    
    
    
    /**
     * Returns the size of the buffered content, or -1 if there is none.
     */
    protected final long getContentSize(RepositoryDocument doc) {
        byte[] content = (byte[])buffers.get(doc.getId());
        // -1 marks a document that has never been read or written, as opposed to one with empty
        // content (0).
        return (content == null? -1 : content.length);
    }

    
    
    @Override
    public RepositoryDocument onGetChild(
            RepositoryFolder parent, String childName,
            RepositoryDocument doc) {
        // Child lookups may yield null; only found documents are hooked.
        if (doc != null)
            hookFilter(doc);
        return doc;
    }

    
    private void hookFilter(RepositoryDocument doc) {
        // Folders get no IOFactory, and the hasFactory check keeps repeated lookups from inserting
        // it twice.
        if ((doc instanceof RepositoryFolder) == false) {
            if (doc.getFilterManager().hasFactory("IOFactory") == false)
                doc.getFilterManager().insertFactory(0, new IOFactory());
        }
        if (doc instanceof MemoryRepositoryDocument) {
            MemoryRepositoryDocument mdoc = (MemoryRepositoryDocument)doc;
            byte[] buf = (byte[])buffers.get(mdoc.getId());
            // Size is -1 until the document has a buffer, matching getContentSize.
            mdoc.portion.size = (buf == null? -1 : buf.length);
        }
        
    }

    
    @Override
    public Map onGetChildren(RepositoryFolder parent, Map docs) {
        // Hooks every document in the map and returns the same map.
        Iterator iterator = docs.values().iterator();
        while (iterator.hasNext()) {
            RepositoryDocument doc = (RepositoryDocument) iterator.next();
            hookFilter(doc);
        }
        return docs;
    }
    
    
    @Override
    public void documentAdded(RepositoryDocument doc) {
        hookFilter(doc);
    }

    @Override
    public void onInitialized(MemoryRepositoryHandler memoryRepositoryHandler) {
    }

    
    
    @Override
    public String getAlias() {
        return config.getAlias();
    }

    
    @Override
    public ListenerConfigurator getConfigBean() {
        return config;
    }


    @Override
    public ExecutableActivity[] getActivities() {
        // The configurator is exposed as this listener's only activity.
        return new ExecutableActivity[] { this.config };
    }
    
    
    /**
     * Filter factory placed at index 0 of each document's filter manager; its filters read and
     * write the outer listener's buffer map.
     */
    class IOFactory implements FilterFactory {

        private FilterManager man;

        public InputFilter createInputFilter(InputFilterChain chain) {
            // Uses the same alias string that hookFilter checks with hasFactory.
            return new IFilter(chain, "IOFactory");
        }

        public OutputFilter createOutputFilter(OutputFilterChain chain) {
            return new OFilter(chain, "IOFactory");
        }

        public String getAlias() {
            return "IOFactory";
        }

        public FilterConfigurator getConfigurator() {
            return null;
        }

        public FilterManager getManager() {
            return man;
        }

        public void setManager(FilterManager manager) {
            this.man = manager;
        }

        public ExecutableActivity[] getActivities() {
            return new ExecutableActivity[0];
        }
        
        
    }
    
    
    
    
    class IFilter extends DefaultInputFilter{

        /**
         * @param chain
         * @param alias
         */
        public IFilter(InputFilterChain chain, String alias) {
            super(chain, alias);
        }

        /**
         * Ignores the incoming stream and returns the document's buffered content from the outer
         * DefaultIOFactory.
         */
        @Override
        public InputStream doInputFilter(InputStream is)
                throws IOException, com.ixnovia.security.SecurityException {
            RepositoryDocument doc = this.getChain().getManager().getDocument();        
            return DefaultIOFactory.this.newInput(doc);
        }
        
    }

    
    
    class OFilter extends DefaultOutputFilter{

        /**
         * @param chain
         * @param alias
         */
        public OFilter(OutputFilterChain chain, String alias) {
            super(chain, alias);
        }

        @Override
        public OutputStream doOutputFilter(OutputStream os)
                throws IOException, com.ixnovia.security.SecurityException {
            RepositoryDocument doc = this.getChain().getManager().getDocument();
            // Always uses replace mode; MemoryRepositoryDocument.getOutputStream(true) gets
            // appending by writing the old content first.
            return DefaultIOFactory.this.newOutput(doc, false);
        }
        
    }

    
    
    
    /**
     * Collects writes in memory and stores them as the document's buffer on close.
     */
    class ByteArrayOS extends ByteArrayOutputStream {

        final boolean append;
        
        private RepositoryDocument doc;

        /**
         * @param doc
         * @param append
         */
        public ByteArrayOS(RepositoryDocument doc, boolean append) {
            this.doc = doc;
            this.append = append;
        }

        /**
         * When this method is called, the associated buffer is placed and if
         * specified, the concatenation will occur.
         * @see java.io.ByteArrayOutputStream#close()
         */
        @Override
        public void close() throws IOException {
            super.close();
            byte[] newBuffer = toByteArray();
            // In append mode the old content, or nothing if there is none, comes first; for
            // example, 3 old bytes and 2 new ones give a 5-byte buffer.
            if (append) {
                byte[] oldBuffer;
                if (buffers.containsKey(doc.getId()) == false)
                    oldBuffer = new byte[0];
                else
                    oldBuffer = (byte[])buffers.get(doc.getId());
                
                byte[] appended = new byte[oldBuffer.length+newBuffer.length];
                System.arraycopy(oldBuffer, 0, appended, 0, oldBuffer.length);
                System.arraycopy(newBuffer, 0, appended, oldBuffer.length, newBuffer.length);
                putBuffer(doc, appended);
            } else {
                putBuffer(doc, newBuffer);
            }
        }
    }
    

}
