/*
 * Declares a marshalled reference to a referent object. Callers can read the referent and its
 * class, take a lock with a timeout and release it, and assign, clear or defer the referent while
 * passing a locker. A runnable can be scheduled to run once no locks are held, and the reference
 * reports whether it is deferred, the id it expects and a level.
 */
package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.IdObject;

public abstract interface ObjectReference
    extends Marshalled
{

 /**
  * Vrati instanci referent, ci null.
  * @return referent nebo null
  */
  public abstract Object getReferent();
  public abstract Marshalled lock(long timeout)
                                  throws MarshallingException,
                                         InterruptedException;
  public abstract void unlock(Marshalled object)
                              throws MarshallingException;

 /**
  * Spusti runnable, jakmile na referenci nejsou umisteny zamky.
  * @param timeout
  * @param runnable
  */
  public abstract void invokeAfterUnlocked(long timeout, Runnable runnable)
                                            throws InterruptedException;
  
  public abstract Object assign(Object object, Marshalled locker)
                          throws MarshallingException;
  public abstract void clear(Marshalled locker)
                             throws MarshallingException;
  public abstract void defer(IdObject idLabel, Marshalled locker)
                              throws MarshallingException;
  public abstract boolean isDefered();
  public abstract IdObject getIdOfExpectedObject();
  public abstract int getLevel();
  
  public abstract Class getReferentClass();
}
