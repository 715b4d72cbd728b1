/*
 * Visits repository documents and folders, passing each a caller-supplied data object.
 */
package com.ixnovia.repository;

public interface RepositoryVisitor 
{
    void visit(RepositoryDocument doc,Object data);
    
    void visit(RepositoryFolder folder,Object data);
}
