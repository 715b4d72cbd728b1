/*
 * Checked exception for failed session group operations such as renameSession; each constructor
 * forwards its message and cause to Exception.
 */
package com.ixnovia.repository;

public class RepositorySessionGroupException extends Exception
{
    public RepositorySessionGroupException()
    {
    }

    public RepositorySessionGroupException(String message)
    {
        super(message);
    }
    
    public RepositorySessionGroupException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }
    
    public RepositorySessionGroupException(Throwable rootCause)
    {
        super(rootCause);
    }
}
