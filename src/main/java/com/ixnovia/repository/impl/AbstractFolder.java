package com.ixnovia.repository.impl;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.DocumentAlreadyExistsException;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Provides base functionality necessary for any folder implementation. 
 * 
 */
public abstract class  AbstractFolder
	extends AbstractDocument
	implements RepositoryFolder 
{	
    /**
     * Any serializable should set its version number.
     */
	
	static final long serialVersionUID = 1001L;
	/**
	 * Constructor used for serialization only.
	 */	
	protected  AbstractFolder()
	{
	}

	/**
	 * Basic constructor for persistent documents.
	 * 
	 * @param session
	 *            the current session
	 * @param config
	 *            the repository configuration
	 * @throws StateMachineException
	 *             if an error has occured during the processing of the states
	 * @throws NoSuchActivityException
	 *             if the default state activity or initial state is invalid
	 */
	protected  AbstractFolder(RepositoryHandler session, LazyConfiguration config)
	throws StateMachineException, NoSuchActivityException
	{
		super(session, config);
	}
    
    
    /** Returns a document in this folder or one of its subfolders.
     *  The document can be accessed by its relative path from
     *  the current folder. <br>
     *  The following special tokens are supported: <br>
     *  <b>.</b> - reference to the current folder <br>
     *  <b>..</b> - reference to the parent folder <br>
     *  <b>/</b> - reference to the root folder <br> <br>
     *
     *  <b>Note: Using the returned document is not recommended! Its state may change at any time. 
     *  Its wise not to store the document or its state.</b><br>
     *
     * @param relativePath the relative or absolute (starts with '/') path to the child document.
     * @return the document that corresponds to the relative path. May return <code>null</code> if
     *         no such document exists.
     * @throws IOException if an I/O or a storage error occurs during the retrieval of the document.
     *
     * @see RepositoryFolder#getDocument(String)
     */
    public RepositoryDocument getDocument(String relativePath) throws IOException
    {
        // Both "." and the empty path resolve to this folder itself, so getDocument("") never
        // walks the tree.
        if ( ".".equals(relativePath) || "".equals(relativePath) )
        {
            return this;
        }
        if ( "..".equals(relativePath) )
        {
            return this.getParentDocument();
        }
        if ( "/".equals(relativePath) )
        {
            return this.getRepositoryHandler().getRootFolder();
        }

        RepositoryFolder parent = this;

        // Both '/' and '\' act as separators, and empty segments are dropped, so "a//b" resolves
        // like "a/b" and a leading '/' is ignored. Only an exact "/" reaches the root; "." and
        // ".." inside a longer path are looked up as plain child names.
        StringTokenizer tokenizer = new StringTokenizer(relativePath, "\\/");
        RepositoryDocument doc = null;
        while ( tokenizer.hasMoreTokens() )
        {
            String token = tokenizer.nextToken();

			// Each step goes through the listeners, so a listener may substitute or hide a child
			// at any depth.
			doc = getChildAndFireOnGetChild(parent, token);

			if (doc == null)
			{
				return null;
			}
            // The last segment may be a plain document; only intermediate segments must be
            // folders.
            if ( !tokenizer.hasMoreTokens() )
            {
                break;
            }
            else if ( doc instanceof RepositoryFolder )
            {
                parent = (RepositoryFolder) doc;
            }
            else
            {
                throw new IllegalStateException("there is a document (not folder) "
                        + doc.getName() + " corresponding to the folder in path "
                        + relativePath);
            }
        }
        return doc;
    }
	
	/**
	 * Looks up a direct child and lets the handler's listeners replace the result, which may turn
	 * a found child into null or the reverse. The request monitor sees only the final, non-null
	 * document.
	 */
	private RepositoryDocument getChildAndFireOnGetChild(RepositoryFolder parent, String childName) throws IOException
	{
		// call getChild
		RepositoryDocument doc = getChild(parent, childName);
		// fire listeners
		doc = ((AbstractRepositoryHandler)getRepositoryHandler()).fireOnGetChild(parent, childName, doc);
		if (doc != null && DocumentRequestMonitor.getInstance().isOn())
		{			
			DocumentRequestMonitor.getInstance().fireOnGetDocument(doc);
		}
		return doc;

	}
	
	/**
	 * Gets a child with the corresponding name. 
	 * Only direct children are searched! 
	 * Can be overriden by subclasses for speed improvements.
	 * @param parent the parent folder
	 * @param childName the requested child's name
	 * @return <code>RepositoryDocument</code> which is the requested child or null
	 * if such was not found. 
	 */
	protected RepositoryDocument getChild(RepositoryFolder parent, String childName) throws IOException
	{
		RepositoryDocument[] docs = null;
		try
		{
			// Goes through getDocuments, so activity checks, the session filter and listeners all
			// apply; a child hidden by the filter is reported as absent.
			docs = parent.getDocuments();
		}
		catch (IOException e)
		{
			Log.err(e);
			// The I/O failure is logged and rethrown unchecked with only its message, so callers
			// do not receive an IOException from here.
			throw new IllegalStateException(e.getMessage());
		}
		for (int i = 0; i < docs.length; i++)
		{
			RepositoryDocument doc = docs[i];
			
			if (doc.getName().equals(childName))
			{
				return doc;
			}
		}
		return null;
	}
	/**
     * The actual method to create a document. Called after the filters and listeners have been executed.
     * Does nothing if the document already exists.
     * @param name the name of the document to create
	 * @param config the configuration to use for the document. 
     * May be null.<br>
     * The corresponding documents for the getParentDocument() and getDocument() 
     * are the current folder.
     * @return the newly created document or the document with the same name.
     * @exception IOException if a storage error occured
     */
    protected abstract RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config) throws IOException;
	
	/**
     * The actual method to create a folder. Called after the filters and listeners have been executed.
     * Does nothing if the document already exists.
	 * 
     * @param name the name of the folder to create
     * @param config the configuration to use for the folder. May be null.<br>
	 *         The corresponding documents for the getParentDocument() and getDocument() 
     * methods should be the current document.
     * @return the newly created folder or the folder with the same name.
     * @exception IOException if an I/O or a repository storage error occured
     */
    protected abstract RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config) throws IOException;
	
	
	
	/**
     * The actual method to delete a document. 
     * Called after the filters and listeners have been executed.
     * Does nothing if the specified document does not exist.
     * @param doc the document to delete
     * @exception IOException if a storage error occured during the operation.
     */
    protected abstract void deleteDocumentInternal(RepositoryDocument doc) throws IOException;

    public RepositoryDocument create(RepositoryDocumentConfiguration config) throws IOException
    {
        // The same checks as createDocument and createFolder; a leading "/" only marks a path
        // from the root, which createInternal skips too.
        checkActivity(config.isFolder() ? RepositoryDocumentActivity.CREATE_FOLDER : RepositoryDocumentActivity.CREATE_DOCUMENT);
        checkName(config.getFullPath().replaceFirst("^[\\\\/]+", ""));
        return createInternal(new StringTokenizer(config.getFullPath(),"\\/"), config, config.isFolder());
    }
    

	/** Creates a new document with the specified relative path. As a side effect
	 *  "folder documents" corresponding to the parent folders of this path are created.
	 * @param name path of the new document relative to the parent document
	 * @return the new document.
	 * @throws IOException if an I/O or a storage error occurs during the storage of the document.
     * @exception InvalidDocumentNameException if the name of the document is not accepted by the
     *  DocumentFilter set to this RepositoryFolder.
     * @exception DocumentAlreadyExistsException if the document with the specified
     *  relative path already exists.
     **/
    public RepositoryDocument createDocument(String name) throws IOException
    {
		// The activity check runs before the name check, so a caller without permission gets that
		// error even for a rejected name.
		checkActivity(RepositoryDocumentActivity.CREATE_DOCUMENT);
        checkName(name);
        return createInternal(new StringTokenizer(name,"\\/"), null, false);
    }

    /**
     * Tries to create a document if one with the corresponding name doesn't exist
	 * 
     @see #createDocument(String name) 
     @param name the name of the document
     @returns the document with the corresponding name.
     @exception IOException if an I/O or a storage error occured 
     */
    public RepositoryDocument createDocument(String name, boolean tryGetFirst) throws IOException
    {
        if ( tryGetFirst )
        {
          
            // On a plain document name any existing entry is returned, even if it is a folder.
            RepositoryDocument doc = getDocument(name);
            if (doc != null)
                return doc;
        }
        return createDocument(name);
    }
    
    /**
     * Throws an InvalidDocumentName exception if the filters don't accept the name.
     */
    @Override
    protected void checkName(String name) throws IOException
    {
        RepositoryHandler session = getRepositoryHandler();
        if (session.getFilter() == null)
        {
            return;
        }
        // Builds the full path the filter judges, e.g. folder "/a" and name "b" give "/a/b"; the
        // root "/" and "b" give "/b".
        String path = getPath();
        if (!path.endsWith("/"))
        {
            path += '/';
        }
        path += name;
        if (!session.getFilter().isAccepted(session, path))
		{
            throw new InvalidDocumentNameException(path);
        }
    }
    


    /**
     * Retrieves all documents in this folder.
     * 
     * <b>Note: The returned document should not be stored in local variables. 
     * Its repository state may change at any time. 
     * Its wise not to store the document or its repository state or relying on it!</b>
     *
     * @return the documents in the current folder.
     * @throws IOException if an I/O or storage error occured during retrieval of the documents. 
     */
    public RepositoryDocument[] getDocuments() throws IOException
    {
		// Browsing needs BROWSE_FOLDER even though the listing itself then runs in privileged
		// mode.
		checkActivity(RepositoryDocumentActivity.BROWSE_FOLDER);
		
		// retrieve and fire events in privileged mode
		PrivilegedModeSwitcher pms = ((AbstractRepositoryHandler)getRepositoryHandler()).createSwitcher();
		// The matching leave in the finally block must stay paired with this enter, or the session
		// would remain privileged after an exception.
		pms.enter();
		
		try
		{
				RepositoryDocument[] docs = getDocumentsInternal();

			// apply filtering and start retrieving events
			Map docsMap = new LinkedHashMap();
			
			for (int i = 0; i < docs.length; i++)
			{
				RepositoryDocument doc = docs[i];
				
				// The filter is read per child, so a filter swapped during the loop takes effect
				// mid-listing.
				DocumentFilter filter = getRepositoryHandler().getFilter();
				
				if (filter != null)
				{
					if (filter.isAccepted(doc) == false) continue;
				}
				docsMap.put(doc.getName(), doc);
			}
			
			// fire listeners
			docsMap = ((AbstractRepositoryHandler)getRepositoryHandler()).fireOnGetChildren(this, docsMap);
			
			if (DocumentRequestMonitor.getInstance().isOn())
			{
				Iterator iterator = docsMap.values().iterator();
				
				while (iterator.hasNext())
				{
					RepositoryDocument d = (RepositoryDocument)iterator.next();			
					
					DocumentRequestMonitor.getInstance().fireOnGetDocument(d);

				}
			}
			// The array follows the map's order as returned by the listeners.
			return (RepositoryDocument[]) docsMap.values().toArray(new RepositoryDocument[docsMap.values().size()]);
		}
		finally
		{
			pms.leave();
		}
			
	}
    
    protected abstract RepositoryDocument[] getDocumentsInternal() throws IOException;

	

    /** Recursively creates the documents.
     * 
     */
    protected RepositoryDocument createInternal(StringTokenizer tokenizer, RepositoryDocumentConfiguration config, boolean isFolder) throws IOException
    {        
        // Walks the path one segment per loop; once a missing intermediate folder is created, the
        // rest of the path is handed to that new folder recursively.
        RepositoryFolder parent = this;
        
        while (tokenizer.hasMoreTokens())
        {
        	String token = tokenizer.nextToken();

			RepositoryDocument doc = getChildAndFireOnGetChild(parent, token);
            	
            if (doc==null)
            {
            	// the document does not exist. If it's the last token, we create it, else we create its parent
            	if (!tokenizer.hasMoreTokens())
            	{
            		RepositoryDocument d = null;
            		
					if (isFolder)
					{
						// Only the final segment gets the caller's configuration; intermediate
						// folders are created with none.
						d = ((AbstractFolder)parent).createFolderInternal(token, config);
					}
					else
					{
						d = ((AbstractFolder)parent).createDocumentInternal(token, config);
					}
					((AbstractRepositoryHandler)getRepositoryHandler()).fireOnDocumentAdded(d);
					return d;
				}
            	else
            	{
            		RepositoryFolder f = ((AbstractFolder)parent).createFolderInternal(token, null);
            		((AbstractRepositoryHandler)getRepositoryHandler()).fireOnDocumentAdded(f);
            		return ((AbstractFolder)f).createInternal(tokenizer, config, isFolder);
            	}
            }
            else
            // the document exists ..
            {
            	if (!tokenizer.hasMoreTokens())
            	{
            		// An existing final segment is an error even when it has the requested type.
            		throw new DocumentAlreadyExistsException(AbstractRepositoryHandler.constructPath( (AbstractFolder) parent, token));
            	}
            	else
            	{
					if (doc instanceof RepositoryFolder)
					{
						parent = (RepositoryFolder)doc;
					}
					else
					{
						throw new IllegalStateException("There already exists a document "+ token +" that is not a folder.");
					}            		    
				}
			}
        }
        // Reached only when the tokenizer yields no segment at all, such as a path made only of
        // separators.
        throw new IllegalStateException("Shouldn't be thrown!!!");
    }
    
	
    /** Creates a new subfolder with the specified relative path. As a side effect
	 *  "folder documents" corresponding to the parent folders of this path are created.
	 * @param name relative path of the new folder
	 * @return the new RepositoryFolder.
	 * @throws IOException if an I/O or a storage error occurs during the storage of the new RepositoryFolder
     * @exception InvalidDocumentNameException if the name of the document is not accepted by the
     *  DocumentFilter set to this RepositoryFolder.
     * @exception DocumentAlreadyExistsException if an entry with the specified
	 *   name already exists.
    **/

    public RepositoryFolder createFolder(String name) throws IOException
    {
        checkActivity(RepositoryDocumentActivity.CREATE_FOLDER);
        checkName(name);
        return (RepositoryFolder)createInternal(new StringTokenizer(name,"\\/"), null, true);
    }
	
    
    /**
     * Tries to create a folder if there isn't one with the corresponding name  
     @see #createFolder(String name) 
 
	 @param name the name of the new folder
	 @return the newly created folder or an existing one with the corresponding name.
	 @throws IOException if an exception of IO or a storage error occurs during the storage of the new RepositoryFolder
     @exception InvalidDocumentNameException if the name of the document is not accepted by the
     *  DocumentFilter set to this RepositoryFolder.
     */
    public RepositoryFolder createFolder(String name, boolean tryGetFirst) throws IOException
    {
        if ( tryGetFirst )
        {
            RepositoryDocument doc = getDocument(name);
            if (doc != null)
                return (RepositoryFolder) doc;
        }
        return createFolder(name);
    }
    


    /**
	 * Deletes a document from the repository.
	 * 
	 * Hierarchically deletes the subfolders and the documents in them.
	 * @param doc the document to delete
	 * @throws IllegalArgumentException if this object is not a valid repository document.
	 * @throws IOException if an I/O or a storage error occurs during the storage of the documentInstance
	 */
	public void deleteDocument(RepositoryDocument doc) throws IllegalArgumentException, IOException
	{
		checkActivity(RepositoryDocumentActivity.DELETE_DOCUMENT);
		
		// If the current document or folder is the one being removed, the session's current
		// position moves to this folder first.
		if (doc.equals(getRepositoryHandler().getCurrentDocument()) || doc.equals(getRepositoryHandler().getCurrentFolder()))
		{
			getRepositoryHandler().setCurrentDocument(this);
		}
        if ( doc instanceof RepositoryFolder )
        {
            recursiveDelete((RepositoryFolder)doc);
        }
        else
        {
	        // Parent and name are captured before deletion so the after-removal event can still
	        // report them.
	        RepositoryFolder parent = doc.getParentDocument();
			String name = doc.getName();
			((AbstractRepositoryHandler)getRepositoryHandler()).fireBeforeDocumentRemoved(doc);
			// Annotations are removed before the document itself, between the before and after
			// removal events.
			deleteAnnotations(doc);
		    Log.prn("deleting document ["+ doc.getName() + "]");
		    deleteDocumentInternal(doc);
			((AbstractRepositoryHandler)getRepositoryHandler()).fireAfterDocumentRemoved(parent, name);		
        }
	}
	
	
	/**
	 * Removes the default annotation document if present, then the one for every namespace. The
	 * namespace lookup assumes an annotation document exists for each namespace returned.
	 */
	private void deleteAnnotations(RepositoryDocument doc) throws IOException 
	{
		RepositoryDocument ad = doc.getAnnotationDocument(false);
		
		if (ad != null)
		{
			ad.getParentDocument().deleteDocument(ad);
		}
        
		String[] nss = doc.getNamespaces();
		for (int i=0; i< nss.length; i++)
		{
			String ns = nss[i];
			ad = doc.getAnnotationDocument(ns, false);
			ad.getParentDocument().deleteDocument(ad);
		}
    }
 
	
	private void recursiveDelete(RepositoryFolder folder)
    {
		// Visitor that deletes children before their folder, since a folder's children are visited
		// from inside visit(RepositoryFolder).
		RepositoryVisitor vis = new RepositoryVisitor() 
		{
		    public void visit(RepositoryDocument doc, Object data)
			{
				try
				{
					RepositoryFolder parent = doc.getParentDocument();
					String name = doc.getName();
					Log.prn("deleting document ["+ doc.getName() + "]");
					((AbstractRepositoryHandler)getRepositoryHandler()).fireBeforeDocumentRemoved(doc);
					deleteAnnotations(doc);
					deleteDocumentInternal(doc);
					((AbstractRepositoryHandler)getRepositoryHandler()).fireAfterDocumentRemoved(parent, name);			    	
			    }
				catch (IOException e)
				{
					// The visitor interface allows no checked exceptions, so I/O failures escape
					// as RuntimeException and abort the remaining deletion.
					throw new RuntimeException(e);
				}
			}
		    
		    public void visit(RepositoryFolder f, Object data)
			{
				((AbstractRepositoryHandler)getRepositoryHandler()).fireBeforeDocumentRemoved(f);
				f.acceptChildren(this, data);
				
				try
				{
					RepositoryFolder parent = f.getParentDocument();
					String name = f.getName();
					Log.prn("deleting folder ["+ f.getName() + "]");
					deleteAnnotations(f);
					deleteDocumentInternal(f);
					((AbstractRepositoryHandler)getRepositoryHandler()).fireAfterDocumentRemoved(parent, name);
			    }
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		
		folder.accept(vis, null);
		
    }


	/** Deletes all subdocuments of the document<br>
	 *  Note: the contents of the document itself remains untouched.
	 * @throws IOException
	 */
	public void deleteDocuments()throws IOException
	{
		checkActivity(RepositoryDocumentActivity.DELETE_DOCUMENT);

		RepositoryDocument[] docs = getDocuments();
        RepositoryDocument adoc = null;
		for (int i = 0; i < docs.length; i++)
		{
			AbstractDocument doc = (AbstractDocument) docs[i];
			// The ".annotations" entry is deleted last so other documents can still remove their
			// annotations from it first.
			if(".annotations".equals(doc.getNameInternal()))
			{
		        adoc = doc;
            }
            else
            {
			    deleteDocument(doc);
            }    
		}
        if (adoc != null)
        {
            deleteDocument(adoc);
        }
	}
	
	/**
	 * Accept the visitor and invoke its method visit(this, data);
	 */
	@Override
	public void accept(RepositoryVisitor vis, Object data)
	{
		vis.visit(this, data);
	}

	/** Invokes on the visitors the visit methods for each child (document).
	 *
	 * @see RepositoryDocument#accept
	**/
    public void acceptChildren(RepositoryVisitor vis, Object data)
	{
		try
		{
			acceptChildren(vis, data, getDocuments());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Visits children in the given order except ".annotations", which is always visited after all
     * others. Only the last such entry found is deferred.
     */
    public static void acceptChildren(RepositoryVisitor vis, Object data, RepositoryDocument[] docs)
    {
        RepositoryDocument adoc = null;
        for(int i=0; i < docs.length; i++)
        {
            RepositoryDocument doc = docs[i];
            String name;
            if (doc instanceof AbstractDocument)
            {
                AbstractDocument d = (AbstractDocument)doc;
                // For AbstractDocument the internal name is used, so the ".annotations" entry is
                // still recognized when getName reports it differently.
                name = d.getNameInternal();                
            }
            else
            {
                name = doc.getName();
            }    
            if (".annotations".equals(name))
            {
                adoc = doc;                
            }
            else
            {
			    doc.accept(vis, data);
            }
        }
        if (adoc != null)
        {
            adoc.accept(vis, data);
        }    
    }

    /**
     * Returns "text/xml; charset=UTF-8".
     *
     *  @return String containing the mime type of the document.
     **/
	@Override
	public String getContentType()
	{
		return "text/xml; charset=UTF-8";
	}
    
    /**
     * Returns the XML representation of the folder as an InputStream. 
     * It contains documents that correspond to the documents in it, as well as their annotation folder.
     * 
     * The returned stream is in the UTF-8 encoding (see the #getContentType method).
     * 
     * @throws IOException if an error occured during the operation
     * @see com.ixnovia.repository.util.RepositoryUtils#createFolderStructure
     */
    public InputStream getInputStream() throws IOException
    {
			
		// Every failure, including transformer errors, is logged and turned into an IOException
		// that keeps only the message.
		try
		{
			// Reading the folder's XML listing is guarded by the GET_NAME activity.
			checkActivity(RepositoryDocumentActivity.GET_NAME);
			
			Document doc = RepositoryUtils.createFolderStructure(this);
			
			Transformer transf = TransformerFactory.newInstance().newTransformer();
			transf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource(doc);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(bos);
			transf.transform(source, result);
			// The root element is removed after serialization, leaving the built DOM document
			// empty once the bytes have been written.
			doc.removeChild(doc.getDocumentElement());
			// The whole listing is buffered in memory before it is returned.
			return new ByteArrayInputStream(bos.toByteArray());
		} 
		catch (Exception e)
		{
			Log.err(e);
			throw new IOException(e.getMessage());
		}		
	}

    
    public OutputStream getOutputStream()	throws IOException
    {
        // A folder's content is only generated, never written directly.
        throw new UnsupportedOperationException("unsupported");
    }
    public OutputStream getOutputStream(boolean append)	throws IOException
    {
        throw new UnsupportedOperationException("unsupported");
    }
	 
}
