/*
 * In-memory repository document whose name, parent, modification date and size are held in a
 * MemorySpecificPortion. Content is not stored here: streams come from the document's filter
 * chains, where DefaultIOFactory supplies the bytes and sets the portion's size.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MemoryRepositoryDocument extends AbstractDocument implements MemorySpecific{

    
    /**
     * Holds the name, parent, modification date and size; DefaultIOFactory writes its size field
     * directly.
     */
    MemorySpecificPortion portion;
    
    public MemoryRepositoryDocument(RepositoryFolder parent, String name, LazyConfiguration config)
    throws StateMachineException, NoSuchActivityException{
        super(parent.getRepositoryHandler(), config);
        // The parent must be a MemoryRepositoryFolder or the cast fails; the modification date
        // starts as the creation time.
        portion = new MemorySpecificPortion(this,name,(MemoryRepositoryFolder)parent,new Date());
    }


    @Override
    protected String getNameInternal() {
    	// Returns the name without the activity check that getName performs.
    	return portion.name;
    }
    

    @Override
    public String getName() {
    	this.checkActivity(RepositoryDocumentActivity.GET_NAME);
    	return this.getNameInternal();
    }
    

    @Override
    public void setName(String name) throws IOException {
        portion.setName(name);
    }
    

    public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
        return portion.parent;
    }


	public MemoryRepositoryHandler getMemoryRepositoryHandler() {
		return (MemoryRepositoryHandler)this.getRepositoryHandler();
	}


	public void checkActivityAccess(Activity act) {
		this.checkActivity(act);
	}


	public void adjustAnnotationDocsName(String name) throws IOException {
		this.adjustAnnotDocsNames(name);
	}


	public InputStream getInputStream() throws IOException {
		// Starts the chain with null, so the stream is produced by the filters rather than by an
		// upstream source.
		return this.getFilterManager().createInputChain().doInputFilter(null);
	}

	
	
	public OutputStream getOutputStream() throws IOException {
		return this.getFilterManager().createOutputChain().doOutputFilter(null);
	}

	

    public OutputStream getOutputStream(boolean append) throws IOException {
        // Written bytes are stored only when the returned stream is closed, so reading the old
        // content here still sees the previous buffer.
        OutputStream os = this.getFilterManager().createOutputChain().doOutputFilter(null);
        // The filter chain always replaces the content, so appending writes the old content first.
        if (append)
            os.write(RepositoryUtils.readBytes(getInputStream()));
        return os;
    }


    public Date getModificationDate() {
        return portion.modif;
    }


    
    public MemorySpecificPortion getPortion() {
        return portion;
    }


    @Override
    public long getSize() {
        // -1 when no content has been stored, otherwise the stored byte length, as kept by
        // DefaultIOFactory.
        return portion.size;
    }


    @Override
    public void checkName(String name) throws IOException {
    	super.checkName(name);
    }
    
    
}
