/*
 * Signals repository session failures; each constructor passes its message and root cause
 * unchanged to SecuritySessionException, so callers can catch it as that type.
 */
package com.ixnovia.repository;

import com.ixnovia.security.SecuritySessionException;

public class RepositorySessionException extends SecuritySessionException
{
	 public RepositorySessionException()
	 {
	 }

   public RepositorySessionException(String message)
   {
       super(message);
   }

   public RepositorySessionException(String message, Throwable rootCause)
   {
       super(message, rootCause);
   }
   
   public RepositorySessionException(Throwable rootCause)
   {
       super(rootCause);
   }
}
