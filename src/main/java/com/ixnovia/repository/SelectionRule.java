package com.ixnovia.repository;

/**
 * A rule that includes or excludes documents of a selection.
 */
public interface SelectionRule
{
    /**
     * Get the selection database name
     * @return A name that represent the selection 
     */
    public String getName();

    /**
     * Return True if the given document is a part of the selection rule
     * @param d The document to test
     * @return  True if teh document belongs to the rule
     */
    public boolean contains(RepositoryDocument d);
    
    
   /**
    * True if the rule is for inclusion.
    * @return A True if the rule is including the documents, False if the rule is for excluding the documents
    */
    public boolean isIncluding();
    
    /**
     * Create a new iterator based on the given filter
     * @param f The document filter
     * @return A iterator to iterate over all documents comprised in the selection
     */
    public SelectionRuleIterator getIterator(DocumentFilter f);
    
    /**
     * Binds this rule to the selection that holds it.
     */
    void setSelection(Selection s);
    


}
