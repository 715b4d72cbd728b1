package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Simple implementation of the <code>ObjectReference</code> interface. Uses java dynamic proxy
 * implementation as a wrapper around the reference. The implementation supports both interface and
 * class based references.
 */
public class ProxiedObjectReference extends AbstractMarshalledObject implements ObjectReference {

  /**
   * Null until assigned or after clear; a deferred reference stays null and holds the awaited id
   * instead.
   */
  private Object referent;
  private Class referentClass;
  private boolean locked = false;
  /**
   * Guards locked, referent, defered and awaitedObjectId in assign, unlock, defer and marshalling;
   * unlock notifies threads waiting on it in invokeAfterUnlocked.
   */
  private Object lockMonitor = new Object();
  private boolean defered = false;
  private IdObject awaitedObjectId;

  /**
   * One handler per instance; being an inner class, it reads this instance's referent, so callers
   * reach the instance only through the proxy.
   */
  private final ProxyHandler handler = new ProxyHandler();

  private ProxiedObjectReference(Class referentClass, boolean lock) {
    this.referent = null;
    this.referentClass = referentClass;
    locked = lock;
  }

  private ProxiedObjectReference(Object referent, boolean lock) {
    this.referent = referent;
    this.referentClass = referent.getClass();
    locked = lock;
  }

  private ProxiedObjectReference(Object referent, Class referentClass, boolean locked,
                                 boolean defered, IdObject awaitedObjectId) {
    this.referent = referent;
    this.referentClass = referentClass;
    this.locked = locked;
    this.defered = defered;
    this.awaitedObjectId = awaitedObjectId;
  }

  private ProxyHandler getProxyHandler() {
    return handler;
  }


  /**
   * Returns new, unlocked and empty object reference instance based on the
   * supplied class. The result implements <code>ObjectReference</code> and either the
   * provided interface (when the descriptor is an interface) or all interfaces implemented
   * by the provided class. <code>getReferentClass</code> returns the supplied descriptor,
   * while <code>getReferent</code> returns null until an object is assigned.
   * @param descriptor - class or interface of the objects, to which the reference points.
   */
  public static ObjectReference newReference(Class descriptor) {
    return newReference(descriptor, false);
  }

  /**
   * Used by the factory when rebuilding from XML. A null referent takes its interfaces from
   * referentClass; otherwise they come from the referent.
   */
  private static ObjectReference newReference(Object referent, Class referentClass, boolean
      locked,
                                              boolean defered,
                                              IdObject awaitedObjectId) {
    Class[] intfs1;
    if (referent == null) {
      if (referentClass.isInterface()) intfs1 = new Class[]{referentClass};
      else intfs1 = ProxyUtils.getAllInterfaces(referentClass);
    } else intfs1 = ProxyUtils.getAllInterfaces(referent);

    // ObjectReference goes first because a proxy passes the handler the Method from the foremost
    // interface declaring it. A method shared with a referent interface then matches
    // objectReferenceMethods and runs on the reference. For example, a referent with 2 interfaces
    // gives an array of 3 with ObjectReference at 0.
    Class[] intfs2 = new Class[intfs1.length + 1];
    System.arraycopy(intfs1, 0, intfs2, 1, intfs1.length);
    intfs2[0] = ObjectReference.class;
    // Every interface must be visible from the context class loader, or newProxyInstance throws
    // IllegalArgumentException.
    return (ObjectReference) Proxy.newProxyInstance(
        Thread.currentThread().getContextClassLoader(), intfs2,
        new ProxiedObjectReference(referent, referentClass, locked, defered, awaitedObjectId).
            getProxyHandler());
  }

  /**
   * Returns new, empty object reference instance based on the
   * supplied class. The result implements <code>ObjectReference</code> and either the
   * provided interface (when the descriptor is an interface) or all interfaces implemented
   * by the provided class. <code>getReferentClass</code> returns the supplied descriptor,
   * while <code>getReferent</code> returns null until an object is assigned.
   * @param descriptor - class or interface of the objects, to which the reference points.
   * @param lock - whether or not object should be locked.
   */
  public static ObjectReference newReference(Class descriptor, boolean lock) {
    Class[] intfs1;
    if (descriptor.isInterface()) intfs1 = new Class[]{descriptor};
    else intfs1 = ProxyUtils.getAllInterfaces(descriptor);

    Class[] intfs2 = new Class[intfs1.length + 1];
    System.arraycopy(intfs1, 0, intfs2, 1, intfs1.length);
    intfs2[0] = ObjectReference.class;
    return (ObjectReference) Proxy.newProxyInstance(
        Thread.currentThread().getContextClassLoader(), intfs2,
        new ProxiedObjectReference(descriptor, lock).getProxyHandler());
  }

  /**
   * Returns new, unlocked object reference instance based on the
   * supplied instance. The result implements <code>ObjectReference</code> and
   * all interfaces implemented by the referent object.
   * @param referent  - object the reference will point to.
   */
  public static ObjectReference newReference(Object referent) {
    return newReference(referent, false);
  }

  /**
   * Returns new object reference instance based on the
   * supplied instance. The result implements <code>ObjectReference</code> and
   * all interfaces implemented by the referent object.
   * @param referent  - object the reference will point to.
   * @param lock - whether or not object should be locked.
   */
  public static ObjectReference newReference(Object referent, boolean lock) {
    Class[] intfs1 = ProxyUtils.getAllInterfaces(referent);
    Class[] intfs2 = new Class[intfs1.length + 1];
    System.arraycopy(intfs1, 0, intfs2, 1, intfs1.length);
    intfs2[0] = ObjectReference.class;
    return (ObjectReference) Proxy.newProxyInstance(
        Thread.currentThread().getContextClassLoader(), intfs2,
        new ProxiedObjectReference(referent, lock).getProxyHandler());
  }

  public Object getReferent() {
    return referent;
  }

  /**
   * Counts nesting: a reference to a reference to a plain object returns 2.
   */
  public int getLevel() {
    if (referent instanceof ObjectReference)
      return ((ObjectReference) referent).getLevel() + 1;
    else return 1;
  }

  public Class getReferentClass() {
    return referentClass;
  }


  /**
   * Atomically assigns <code>referent</code> to this reference if the reference is not
   * locked or if the given <code>key</code> is a valid lock key. Returns the previous referent.
   * @param referent - object to be referenced
   * @param key - lock key.
   * @throws MarshallingException if the reference is locked and the key is not valid, or if
   * the object's class is not compatible with the reference class.
   */
  public Object assign(Object referent, Marshalled key) throws MarshallingException {
    Object orig;
    boolean canAssign;
    synchronized (lockMonitor) {
      canAssign = !locked;
      if (!canAssign) {
        // A valid key is not consumed here; it keeps working until unlock invalidates it.
        if (key instanceof ReferenceLockKey &&
            ((ReferenceLockKey) key).valid) {
          canAssign = true;
        }
      }
      if (canAssign) {
        // A null referent throws NullPointerException here whenever assignment is allowed.
        Class refClass = referent.getClass();
        // A nested reference is checked by its declared referent class, because its proxy class
        // extends Proxy and would fail a check against a concrete referentClass.
        if (referent instanceof ObjectReference) {
          if (referentClass.isAssignableFrom(((ObjectReference) referent).getReferentClass())) {
            //assignment is valid
          } else {
            throw new MarshallingException("Assigned instance's class " +
                referent.getClass().getName() + " is not compatible with the reference class " +
                referentClass.getName());
          }
        } else {
          if (referentClass.isAssignableFrom(refClass)) {
            //assignment is valid
          } else {
            throw new MarshallingException("Assigned instance's class " +
                referent.getClass().getName() + " is not compatible with the reference class " +
                referentClass.getName());
          }
        }
        if (defered) {
        }
        // Returns the previous referent, or null if there was none.
        orig = this.referent;
        this.referent = referent;
      } else throw new MarshallingException("Reference is locked or invalid lock key" +
          " passed");
    }
    return orig;
  }


  /**
   * Set by the action run in <code>lock</code> when the reference could be locked
   * within the given timeout.
   */
  private boolean lockSuccess;

  /**
   * Attempts to lock the reference, waiting at most <code>timeout</code> milliseconds for it
   * to become unlocked. Returns the lock key on success, or null otherwise.
   */
  public synchronized Marshalled lock(long timeout) throws MarshallingException,
      InterruptedException {
    lockSuccess = false;
    // The action runs while lockMonitor is held, so checking and setting locked happen atomically.
    invokeAfterUnlocked(timeout, new Runnable() {
      public void run() {
        locked = true;
        lockSuccess = true;
      }
    });
    // Null means the timeout elapsed and the reference was still locked.
    return lockSuccess ? new ReferenceLockKey() : null;
  }

  /**
   * Unlocks reference. The key argument must be a valid <code>ReferenceLockKey</code>
   * returned by <code>lock</code>.
   * If the key argument is not a <code>ReferenceLockKey</code> instance, the key is not valid
   * or the reference is not locked, <code>MarshallingException</code> will be thrown.
   * @param key - <code>ReferenceLockKey</code> key
   */
  public void unlock(Marshalled key) throws MarshallingException {
    synchronized (lockMonitor) {
      // Clearing valid after unlocking stops the same key from being used again in assign, defer
      // or unlock.
      if (key instanceof ReferenceLockKey && ((ReferenceLockKey) key).valid == true) {
        //key is valid.
        if (locked) {
          locked = false;
          lockMonitor.notifyAll();
          ((ReferenceLockKey) key).valid = false;
        } else throw new MarshallingException("Reference is not locked.");
      } else throw new MarshallingException("Invalid lock key.");
    }
  }

  /**
   * Waits at most once, and a timeout of 0 waits until notified. If another thread locks again
   * before this one wakes, the action is skipped silently, and the caller is not told whether it
   * ran.
   */
  public void invokeAfterUnlocked(long timeout, final Runnable action) throws
      InterruptedException {
    synchronized (lockMonitor) {
      if (locked) {
        // wait releases lockMonitor, so unlock can proceed meanwhile.
        lockMonitor.wait(timeout);
        if (!locked) {
          if (action != null) action.run();
        }
      } else {
        if (action != null) action.run();
      }
    }
  }


  /**
   * Defers the reference. The deferred reference is still valid, but it does not point to
   * object; it records the <code>id</code> of the awaited object instead.
   * Throws <code>MarshallingException</code> if the reference is locked and the key is not
   * valid.
   */
  public void defer(IdObject id, Marshalled key) throws MarshallingException {
    // Leaves the referent as it is; it only records the awaited id, which may be null.
    synchronized (lockMonitor) {
      boolean canMoveToDeferedState = !locked;
      if (!canMoveToDeferedState) {
        if (key instanceof ReferenceLockKey &&
            ((ReferenceLockKey) key).valid) {
          canMoveToDeferedState = true;
        }
      }
      if (canMoveToDeferedState) {
        defered = true;
        awaitedObjectId = id;
      } else {
        throw new MarshallingException("Reference is locked or invalid lock key passed");
      }
    }
  }

  /**
   * Only the referent is reset; defered and awaitedObjectId keep their values.
   */
  public void clear(Marshalled key) throws MarshallingException {
    boolean canClear = !locked;
    if (!canClear) {
      if (key instanceof ReferenceLockKey && ((ReferenceLockKey) key).valid) {
        canClear = true;
      }
    }
    if (canClear) {
      referent = null;
    } else {
      throw new MarshallingException("Reference is locked or invalid lock key passed");
    }
  }

  public boolean isDefered() {
    return defered;
  }

  public IdObject getIdOfExpectedObject() {
    IdObject awaitedObjectId;
    synchronized (lockMonitor) {
      awaitedObjectId = this.awaitedObjectId;
    }
    return awaitedObjectId;
  }

  /**
   * Appends the following elements.
   * <OL>
   * <LI>referent (or its id if already marshalled, or null object)
   * <LI>referent class
   * <LI>locked
   * <LI>defered
   * <LI>id of the awaited object, if any
   * </OL>
   */
  protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
    // The element order must match the argument indices read by ObjectReferenceFactory.newObject:
    // 0 referent, 1 class name, 2 locked, 3 defered, 4 optional id.
    synchronized (lockMonitor) {
      if (table == null) {
        throw new MarshallingException(
            "Instance->Element mapping table argument is null. " +
                "ObjectReference needs the table in order to prevent " +
                "the cyclic references.");
      }

      if (referent == null) {
        parent.appendChild(MarshallingUtils.getNullObject().
            marshall(parent.getOwnerDocument(), table));
      } else {
        // A referent already in the table is written as an id so cycles end; on reading, an id in
        // position 0 yields a deferred reference.
        if (table.contains(referent)) {
          IdObject id = MarshallingUtils.newIdObject(referent);
          parent.appendChild(id.marshall(parent.getOwnerDocument(), table));
        } else {
          if (referent instanceof Marshalled) {
            parent.appendChild(((Marshalled) referent).marshall(parent.getOwnerDocument(), table));
          } else
            throw new MarshallingException("Referent is not a "
                + Marshalled.class.getName() + " instance.");
        }
      }
      parent.appendChild(MarshallingUtils.newStringObject(referentClass.getName()).
          marshall(parent.getOwnerDocument(), table));
      parent.appendChild(MarshallingUtils.getBooleanObject(locked).marshall(parent.getOwnerDocument
          (), table));
      parent.appendChild(MarshallingUtils.getBooleanObject(defered).marshall(parent.getOwnerDocument
          (), table));
      // The fifth element is optional; the factory checks args.length > 4.
      if (awaitedObjectId != null) {
        parent.appendChild(awaitedObjectId.marshall(parent.getOwnerDocument(), table));
      }
    }
  }

  public Class getObjectFactoryClass() {
    return ObjectReferenceFactory.class;
  }

  public String toString() {
    return referent + "";
  }

  /**A factory instance.*/
  public static class ObjectReferenceFactory extends AbstractObjectFactory {
    public ObjectReferenceFactory() {
    }

    /**
     * Needs at least 4 args. Any failure, including an unknown class name or an element of the
     * wrong type, is rethrown as MarshallingException.
     */
    public Object newObject(String className, Object[] args)throws MarshallingException {
      try {
        if(args.length < 4)throw new IllegalArgumentException("Invalid number of arguments.");
        Object referent;
        Class referentClass = Class.forName(args[1].toString());
        boolean locked = ((BooleanObject) args[2]).getBoolean().booleanValue();
        boolean defered = ((BooleanObject) args[3]).getBoolean().booleanValue();
        IdObject awaitedObjectId = args.length>4?(IdObject) args[4]:null;
        if (args[0] instanceof NullObject) {
          referent = null;
        } else if (args[0] instanceof IdObject){
          // An id in position 0 overrides any awaited id read from position 4.
          referent = null;
          defered = true;
          awaitedObjectId = (IdObject) args[0];
        } else {
          referent = args[0];
        }
        return ProxiedObjectReference.newReference(referent, referentClass, locked,
                defered, awaitedObjectId);
      } catch (Exception e) {
        throw new MarshallingException(e);
      }
    }

    public String getDefaultClass() {
      return ProxiedObjectReference.class.getName();
    }

      public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
          throw new UnsupportedOperationException("unsupported");
      }
  }

  /**All methods defined on the ObjectReference interface.*/
  private static Set objectReferenceMethods = new HashSet();

  static {
    // For an interface, getMethods lists its own and its superinterfaces' public methods.
    // hashCode, equals and toString reach the handler as Object's methods, so unless
    // ObjectReference declares them they go to the referent.
    Method[] methods = ObjectReference.class.getMethods();
    Method method;
    for (int i = 0; i < methods.length; i++) {
      method = methods[i];
      objectReferenceMethods.add(method);
    }
  }

  class ProxyHandler implements InvocationHandler {
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        if (objectReferenceMethods.contains(method)) {
          return method.invoke(ProxiedObjectReference.this, args);
        } else {
          // Any non-ObjectReference call, toString included, fails on an empty or deferred
          // reference.
          if (referent == null) {
            throw new IllegalStateException("Referent is null.");
          }
          return method.invoke(referent, args);
        }
      } catch (InvocationTargetException e) {
        // Unwraps so callers get the target's own exception rather than InvocationTargetException.
        throw e.getCause();
      }
    }
  }

  /**
   * The valid flag is marshalled, and Factory restores it as written, so a rebuilt key is valid
   * exactly when it was valid at marshalling time.
   */
  public static final class ReferenceLockKey extends AbstractMarshalledObject {
    private boolean valid;

    private ReferenceLockKey() {
      valid = true;
    }

    private ReferenceLockKey(boolean valid) {
      this.valid = valid;
    }

    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
      parent.appendChild(MarshallingUtils.getBooleanObject(valid).marshall(parent.getOwnerDocument
          (), table));
    }

    public Class getObjectFactoryClass() {
      return Factory.class;
    }

    public static class Factory extends AbstractObjectFactory {
      public Object newObject(String className, Object[] args)throws MarshallingException {
        if (args.length > 0 && args[0] instanceof BooleanObject) {
          return new ReferenceLockKey(((BooleanObject) args[0]).getBoolean().booleanValue());
        }
        throw new MarshallingException("Invalid marshalled form");
      }

      public String getDefaultClass() {
        return ReferenceLockKey.class.getName();
      }

      public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
          throw new UnsupportedOperationException("unsupported");
      }
    }
      

  }

}
