/*
 * RemoteException subclass with the three usual constructors, so it fits any throws clause that
 * declares RemoteException.
 */
package com.ixnovia.repository.impl.ejb;

import java.rmi.RemoteException;

public class NotSupportedOperationException extends RemoteException {

  public NotSupportedOperationException(){
    super();
  }

  public NotSupportedOperationException(String message){
    super(message);
  }

  public NotSupportedOperationException(String message, Throwable e){
    super(message, e);
  }

}
