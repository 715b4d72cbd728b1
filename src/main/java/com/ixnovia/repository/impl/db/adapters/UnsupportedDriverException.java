/*
 * A checked exception carrying only a message, raised by DbAdapter.getAdapterClass.
 */
package com.ixnovia.repository.impl.db.adapters;

public class UnsupportedDriverException extends Exception
{
   public UnsupportedDriverException(String message) 
   {
      super(message);
   }
}
