/*
 * Proxy handler standing in for a session bean's remote object. Calls to methods declared by
 * EJBObject, matched by name and parameter types, are served by this handler's own
 * implementations. Any other call goes to the same-named public method of the wrapped bean. While
 * a bean method runs, the JVM system properties are swapped for this handler's environment and
 * restored afterwards, and exceptions thrown by the bean are rethrown unwrapped.
 */
package com.ixnovia.util.ejbmocks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

public class BeanInvocationHandler implements InvocationHandler, EJBObject {

    private final SessionBean bean;
    private final EJBHome home;
    private final Handle handle;
    private final Properties environment;
    
    public BeanInvocationHandler(EJBHome home, SessionBean bean, Handle handle, Properties environment) {
        this.home = home;
        this.bean = bean;
        this.handle = handle;
        // A new Properties with the given one as defaults, so lookups fall through to the caller's
        // environment.
        this.environment = new Properties( environment );
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            EJBObject.class.getMethod(method.getName(), method.getParameterTypes());
            return method.invoke(this, args);
        } catch (NoSuchMethodException e) {
            Method m = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
            Properties saved = null;
            try {
                saved = System.getProperties();
                // This replaces the properties for the whole JVM, so other threads also see the
                // environment until the finally block restores the saved set.
                System.setProperties(environment);
                return m.invoke(bean, args);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                throw cause;
            } finally {
                if ( saved != null ) {
                    System.setProperties( saved );
                }
            }
        }
    }

	public EJBHome getEJBHome() throws RemoteException  {
		return home;
	}

	public Handle getHandle() throws RemoteException  {
		return handle;
	}

	public Object getPrimaryKey() throws RemoteException  {
		return bean.toString();
	}

	/**
	 * True only for another proxy whose handler is a BeanInvocationHandler holding an equal bean;
	 * objects that are not proxies give false.
	 */
	public boolean isIdentical(EJBObject ejbObject) throws RemoteException  {
		if ( ejbObject instanceof Proxy ) {
			InvocationHandler ih = Proxy.getInvocationHandler( ejbObject );
			if ( ih instanceof BeanInvocationHandler ) {
				return ( ( BeanInvocationHandler ) ih ).bean.equals( bean );
			}
		}
		return false;
	}

	public void remove() throws RemoteException, RemoveException  {
		bean.ejbRemove();
	}

}
