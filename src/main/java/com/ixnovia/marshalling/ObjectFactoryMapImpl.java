/*
 * Resolves class names to marshalling factories by keeping a map from class names to factory
 * classes, and creates a new factory instance on each lookup. The constructor registers each
 * built-in object type under both its interface name and its implementation name, so either name
 * finds the same factory. newFactory falls back to the JavaClassWrapperImpl factory for any
 * unregistered name, and isInternal uses the same map to decide which classes are handled
 * natively. addInternal and removeInternal change the map at runtime, which affects later lookups
 * but not the typed methods at the end that construct their factories directly.
 */
package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ArrayObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.BooleanObjectFactory;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.ByteObjectFactory;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.CharObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DataObjectFactory;
import com.ixnovia.marshalling.objects.DateObjectFactory;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.DocumentObjectFactory;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.DoubleObjectFactory;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.FloatObjectFactory;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.FolderObjectFactory;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.IntegerObjectFactory;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.LongObjectFactory;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.NullObjectFactory;
import com.ixnovia.marshalling.objects.SerializableObject;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.ShortObjectFactory;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectFactory;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.marshalling.objects.impl.ArrayObjectImpl;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.marshalling.objects.impl.ByteArrayObjectImpl;
import com.ixnovia.marshalling.objects.impl.ByteObjectImpl;
import com.ixnovia.marshalling.objects.impl.CharObjectImpl;
import com.ixnovia.marshalling.objects.impl.DataObjectImpl;
import com.ixnovia.marshalling.objects.impl.DateObjectImpl;
import com.ixnovia.marshalling.objects.impl.DocumentObjectImpl;
import com.ixnovia.marshalling.objects.impl.DoubleObjectImpl;
import com.ixnovia.marshalling.objects.impl.FloatObjectImpl;
import com.ixnovia.marshalling.objects.impl.FolderObjectImpl;
import com.ixnovia.marshalling.objects.impl.IdObjectImpl;
import com.ixnovia.marshalling.objects.impl.IntegerObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.marshalling.objects.impl.LongObjectImpl;
import com.ixnovia.marshalling.objects.impl.NullObjectImpl;
import com.ixnovia.marshalling.objects.impl.SerializableObjectImpl;
import com.ixnovia.marshalling.objects.impl.ShortObjectImpl;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.marshalling.objects.impl.ThrowableObjectImpl;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ObjectFactoryMapImpl
    extends ObjectFactoryMap
{
    /**
     * Keys are class names as given by Class.getName(); values are factory Class objects.
     * newFactory and getFactoryNames cast each value to Class.
     */
    private final Map factoryMap = new HashMap();

    /**
     * Each type is put twice so a lookup works with either the interface name or the Impl name. A
     * ClassNotFoundException from building the map goes to the caller, so no half-filled instance
     * is returned.
     */
    public ObjectFactoryMapImpl()
        throws ClassNotFoundException
    {
        factoryMap.put(NullObject.class.getName(), NullObjectImpl.getFactoryClass());
        factoryMap.put(NullObjectImpl.class.getName(), NullObjectImpl.getFactoryClass());
        factoryMap.put(ByteObjectImpl.class.getName(), ByteObjectImpl.getFactoryClass());
        factoryMap.put(ByteObject.class.getName(), ByteObjectImpl.getFactoryClass());
        factoryMap.put(ShortObjectImpl.class.getName(), ShortObjectImpl.getFactoryClass());
        factoryMap.put(ShortObject.class.getName(), ShortObjectImpl.getFactoryClass());
        factoryMap.put(IntegerObjectImpl.class.getName(), IntegerObjectImpl.getFactoryClass());
        factoryMap.put(IntegerObject.class.getName(), IntegerObjectImpl.getFactoryClass());
        factoryMap.put(LongObjectImpl.class.getName(), LongObjectImpl.getFactoryClass());
        factoryMap.put(LongObject.class.getName(), LongObjectImpl.getFactoryClass());
        factoryMap.put(FloatObjectImpl.class.getName(), FloatObjectImpl.getFactoryClass());
        factoryMap.put(FloatObject.class.getName(), FloatObjectImpl.getFactoryClass());
        factoryMap.put(DoubleObjectImpl.class.getName(), DoubleObjectImpl.getFactoryClass());
        factoryMap.put(DoubleObject.class.getName(), DoubleObjectImpl.getFactoryClass());
        factoryMap.put(BooleanObjectImpl.class.getName(), BooleanObjectImpl.getFactoryClass());
        factoryMap.put(BooleanObject.class.getName(), BooleanObjectImpl.getFactoryClass());
        factoryMap.put(CharObjectImpl.class.getName(), CharObjectImpl.getFactoryClass());
        factoryMap.put(CharObject.class.getName(), CharObjectImpl.getFactoryClass());
        factoryMap.put(StringObjectImpl.class.getName(), StringObjectImpl.getFactoryClass());
        factoryMap.put(StringObject.class.getName(), StringObjectImpl.getFactoryClass());
        factoryMap.put(ArrayObjectImpl.class.getName(), ArrayObjectImpl.getFactoryClass());
        factoryMap.put(ArrayObject.class.getName(), ArrayObjectImpl.getFactoryClass());
        factoryMap.put(DataObjectImpl.class.getName(), DataObjectImpl.getFactoryClass());
        factoryMap.put(DataObject.class.getName(), DataObjectImpl.getFactoryClass());
        factoryMap.put(DocumentObjectImpl.class.getName(), DocumentObjectImpl.getFactoryClass());
        factoryMap.put(DocumentObject.class.getName(), DocumentObjectImpl.getFactoryClass());
        factoryMap.put(FolderObjectImpl.class.getName(), FolderObjectImpl.getFactoryClass());
        factoryMap.put(FolderObject.class.getName(),  FolderObjectImpl.getFactoryClass());
        factoryMap.put(IdObject.class.getName(), IdObjectImpl.getFactoryClass());
        factoryMap.put(IdObjectImpl.class.getName(), IdObjectImpl.getFactoryClass());
        factoryMap.put(ThrowableObject.class.getName(), ThrowableObjectImpl.getFactoryClass());
        factoryMap.put(ThrowableObjectImpl.class.getName(), ThrowableObjectImpl.getFactoryClass());
        factoryMap.put(ByteArrayObject.class.getName(), ByteArrayObjectImpl.getFactoryClass());
        factoryMap.put(ByteArrayObjectImpl.class.getName(), ByteArrayObjectImpl.getFactoryClass());
        factoryMap.put(SerializableObject.class.getName(), SerializableObjectImpl.getFactoryClass());
        factoryMap.put(SerializableObjectImpl.class.getName(), SerializableObjectImpl.getFactoryClass());
    }

    /**
     * Returns a fresh instance on every call, so callers never share factory state through this
     * map. For example, "com.ixnovia.marshalling.objects.StringObject" yields a new instance of
     * StringObjectImpl's factory class, while an unregistered name such as "java.util.Date" yields
     * a new JavaClassWrapperImpl factory.
     */
    public ObjectFactory newFactory(String className)
        throws MarshallingException
    {
        Class clazz = (Class)factoryMap.get(className);

        // An unknown name is not an error: any class without its own entry is handled by the
        // generic wrapper factory.
        if(clazz == null)
        {
            clazz = JavaClassWrapperImpl.getFactoryClass();
        }

        try
        {
            // Class.newInstance needs an accessible no-argument constructor; any instantiation
            // failure, including a runtime exception, is wrapped in a MarshallingException.
            return (ObjectFactory)clazz.newInstance();
        }
        catch(Exception e)
        {
            throw new MarshallingException(e);
        }
    }

    /**
     * Collects the factory class names, not the keys. The interface and Impl keys of a type hold
     * the result of the same getFactoryClass call, so the TreeSet removes duplicates and returns
     * the names in alphabetical order.
     */
    public String[] getFactoryNames()
    {
        TreeSet set = new TreeSet();
        Collection col = factoryMap.values();
        for(Iterator iterator = col.iterator(); iterator.hasNext();)
        {
            Class aClass = (Class)iterator.next();
            set.add(aClass.getName());
        }

        return (String[])set.toArray(new String[set.size()]);
    }

    /**
     * A class counts as internal if it has its own map entry, is JavaClassWrapperImpl or a
     * subclass, or is a dynamic proxy with an interface that has an entry.
     */
    public boolean isInternal(Class clazz)
    {
        // A proxy class is generated, so its own name is never a key. It is judged only by its
        // interfaces, and the wrapper check below is skipped for it.
        if(Proxy.isProxyClass(clazz))
        {
            // Each name from the set ProxyUtils builds from the proxy class is looked up. For
            // example, a proxy that implements StringObject returns true because StringObject is
            // registered.
            Set set = ProxyUtils.getAllInterfacesToSet(clazz);
            Iterator iterator =  set.iterator();
            while(iterator.hasNext())
            {
                Class intf = (Class) iterator.next();
                if(factoryMap.containsKey(intf.getName()))
                    return true;
            }

            return false;
        }

        // Wrapper classes are not keys in the map, but they count as internal because newFactory's
        // fallback already produces their factory.
        if(JavaClassWrapperImpl.class.isAssignableFrom(clazz))
        {
            return true;
        }

        return factoryMap.containsKey(clazz.getName());
    }

    /**
     * Registers clazz under its own name only, so no interface alias is added. clazz must have a
     * public static no-argument getFactoryClass method, because invoke is called with a null
     * target.
     */
    public void addInternal(Class clazz)
    {
        try
        {
            Method mth = clazz.getMethod("getFactoryClass");
            // The returned value is stored without a check. newFactory and getFactoryNames later
            // cast it to Class, so it must be a Class object.
            factoryMap.put(clazz.getName(), mth.invoke(null));
        }
        catch(NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch(InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes only the entry for this exact name. If an interface and its Impl were both
     * registered, the other key stays, and newFactory for the removed name falls back to the
     * wrapper factory.
     */
    public void removeInternal(Class clazz)
    {
        factoryMap.remove(clazz.getName());
    }

    /**
     * Goes through the map with the interface name, so a later addInternal or removeInternal for
     * NullObject changes what this returns. A creation failure is logged and turned into an
     * unchecked IllegalStateException that keeps only the message.
     */
    public NullObjectFactory newNullObjectFactory()
    {
        try
        {
          return (NullObjectFactory) newFactory(NullObject.class.getName());
        } catch (MarshallingException e)
        {
          Log.err(e);
          throw new IllegalStateException(e.getMessage());
        }
    }

  /**
   * Follows the same pattern as newNullObjectFactory, and each typed method down to
   * newFolderObjectFactory looks up its interface name. The cast to the specific factory type only
   * holds while that entry still maps to a matching factory.
   */
  public com.ixnovia.marshalling.objects.ByteObjectFactory newByteObjectFactory()
  {
    try
    {
      return (ByteObjectFactory)newFactory(ByteObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.ShortObjectFactory newShortObjectFactory()
  {
    try
    {
      return (ShortObjectFactory)newFactory(ShortObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.IntegerObjectFactory newIntegerObjectFactory()
  {
    try
    {
      return (IntegerObjectFactory)newFactory(IntegerObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.LongObjectFactory newLongObjectFactory()
  {
    try
    {
      return (LongObjectFactory)newFactory(LongObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.FloatObjectFactory newFloatObjectFactory()
  {
    try
    {
      return (FloatObjectFactory)newFactory(FloatObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.DoubleObjectFactory newDoubleObjectFactory()
  {
    try
    {
      return (DoubleObjectFactory)newFactory(DoubleObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }


  public com.ixnovia.marshalling.objects.BooleanObjectFactory newBooleanObjectFactory()
  {
    try
    {
      return (BooleanObjectFactory)newFactory(BooleanObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.CharObjectFactory newCharObjectFactory()
  {
    try
    {
      return (CharObjectFactory)newFactory(CharObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.StringObjectFactory newStringObjectFactory()
  {
    try
    {
      return (StringObjectFactory)newFactory(StringObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * The ArrayObject entry is put in the constructor, so this returns ArrayObjectImpl's factory
   * unless the map was changed since.
   */
  public com.ixnovia.marshalling.objects.ArrayObjectFactory newArrayObjectFactory()
  {
    try
    {
      return (ArrayObjectFactory)newFactory(ArrayObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.DataObjectFactory newDataObjectFactory()
  {
    try
    {
      return (DataObjectFactory)newFactory(DataObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.DocumentObjectFactory newDocumentObjectFactory()
  {
    try
    {
      return (DocumentObjectFactory)newFactory(DocumentObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  public com.ixnovia.marshalling.objects.FolderObjectFactory newFolderObjectFactory()
  {
    try
    {
      return (FolderObjectFactory)newFactory(FolderObject.class.getName());
    }
    catch (MarshallingException e)
    {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * From here on, each factory is constructed directly instead of looked up, so these methods are
   * unaffected by addInternal and removeInternal and never throw MarshallingException.
   */
  public com.ixnovia.marshalling.objects.JavaClassWrapperFactory newJavaClassWrapperFactory()
  {
    return new JavaClassWrapperImpl.Factory();
  }

  public com.ixnovia.marshalling.objects.IdObjectFactory newIdObjectFactory()
  {
    return new IdObjectImpl.Factory();
  }

  public com.ixnovia.marshalling.objects.ThrowableObjectFactory newThrowableObjectFactory()
  {
    return new ThrowableObjectImpl.Factory();
  }

  public com.ixnovia.marshalling.objects.ByteArrayObjectFactory newByteArrayObjectFactory()
  {
    return new ByteArrayObjectImpl.Factory();
  }

  public com.ixnovia.marshalling.objects.SerializableObjectFactory newSerializableObjectFactory()
  {
    return new SerializableObjectImpl.Factory();
  }

  /**
   * DateObjectImpl is not put in the constructor, so newFactory for a date class name goes to the
   * wrapper factory; only this method gives the date factory.
   */
  public DateObjectFactory newDateObjectFactory() {
    return new DateObjectImpl.Factory();
  }
    
}
