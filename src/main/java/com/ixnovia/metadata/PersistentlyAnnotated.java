package com.ixnovia.metadata;

import com.ixnovia.repository.RepositoryDocument;

import java.io.IOException;

/**
 * Interface definition which associates an Annotation API with 
 * a persistent store.
 */
public interface PersistentlyAnnotated extends Annotated
{
    /** 
	 * Returns the annotation document.	
	 * @param lazyLoad Whether the annotation may be loaded lazily.
	 * @return A RepositoryDocument instance representing the
	 *         repository XML document that contains the
	 *         annotation.
     */
    public RepositoryDocument getAnnotationDocument(boolean lazyLoad)
    throws IOException;

    /** 
	 * Returns the identified annotation document.	
	 * @param name The name of the annotation.
	 * @param lazyLoad Whether the annotation may be loaded lazily.
     * @return A RepositoryDocument instance representing the repository XML
     *         document that contains the annotation.
     */
    public RepositoryDocument getAnnotationDocument(String name, boolean lazyLoad)
    throws IOException;

    /** Refreshes the annotation document.
     */
    public void refresh()
    throws IOException;
    
    /** Sets a transient annotation.
	 *  @param annotation The transient annotation.
	 */
	public void setTransientAnnotation(Object annotation);
	
	
	/** Sets a transient named annotation.
	 *  @param name The name of the transient annotation.
	 *  @param annotation The transient annotation.
	 */
	public void setTransientAnnotation(String name,
									   Object annotation);
}
