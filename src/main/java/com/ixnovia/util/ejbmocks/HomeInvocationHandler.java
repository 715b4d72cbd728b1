/*
 * Proxy handler acting as an EJB home for a stateless session bean. A no-argument create call
 * instantiates the bean class, wraps the bean in a remote-interface proxy backed by
 * BeanInvocationHandler, gives it a session context and runs its ejbCreate, then returns the
 * proxy. Every other call is invoked reflectively on this handler, which implements EJBHome, and a
 * target's exception is rethrown unwrapped. The nested Context answers session-context queries
 * with fixed values.
 */
package com.ixnovia.util.ejbmocks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

public class HomeInvocationHandler implements InvocationHandler, EJBHome {

	private final Class remoteClass;

	private final Class beanClass;
	
	private final Principal principal;
	
	private final HomeHandle homeHandle;
	
	private final Handle handle;
	
	private final Properties environment;

	public HomeInvocationHandler(Class remoteClass, Class beanClass, String principal, HomeHandle homeHandle,
			Handle handle, Properties environment) {
		this.remoteClass = remoteClass;
		this.beanClass = beanClass;
		// Wraps the name string in a Principal so the session context can return it as the caller
		// principal.
		this.principal = new Principal() {
			public String getName() {
				return principal;
			}
		};
		this.homeHandle = homeHandle;
		this.handle = handle;
		this.environment = environment;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			// Matched by name and parameter count only, so any zero-argument method named create
			// on the home interface takes this path.
			if ( "create".equals( method.getName() ) && method.getParameterTypes().length == 0 ) {
				// The proxy, not this handler, is passed as the home, so beans see the same object
				// that clients hold.
				return createBean( ( EJBHome ) proxy );
			}
			return method.invoke(this, args);
		}
		catch ( InvocationTargetException ex ) {
			Throwable cause = ex.getCause();
			throw cause;
		} 
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		return null;
	}

	public HomeHandle getHomeHandle() throws RemoteException {
		return homeHandle;
	}

	/**
	 * The argument must be an EJBObject, such as a proxy returned by create, or the cast throws
	 * ClassCastException.
	 */
	public void remove(Object o) throws RemoteException, RemoveException {
		((EJBObject) o).remove();
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		handle.getEJBObject().remove();
	}

	private Object createBean(EJBHome home) throws IllegalAccessException,
			InstantiationException, RemoteException, NoSuchMethodException,
			InvocationTargetException {
		SessionBean bean = (SessionBean) beanClass.newInstance();
		EJBObject ejbObject = (EJBObject) Proxy.newProxyInstance(Thread
				.currentThread().getContextClassLoader(),
                new Class[] { remoteClass },
                new BeanInvocationHandler(home, bean, handle, environment));
		Context ctx = new Context(home, ejbObject);
		// The context is set before ejbCreate runs, so the bean can already use it inside
		// ejbCreate.
		bean.setSessionContext(ctx);
		// getMethod needs a public no-argument ejbCreate; without one NoSuchMethodException is
		// thrown and no proxy is returned.
		Method ejbCreate = beanClass.getMethod("ejbCreate"); // allow only no arg ejbCreate
		ejbCreate.invoke(bean);
		return ejbObject;
	}

	/**
	 * Session context with fixed answers: caller principal, home and EJB object come from the
	 * enclosing handler and creation, role and rollback queries return false, setRollbackOnly does
	 * nothing, and the remaining lookups return null.
	 */
	class Context implements SessionContext {

		final EJBHome home;
		
		final EJBObject ejbObject;

		public Context(EJBHome home, EJBObject ejbObject) {
			this.home = home;
			this.ejbObject = ejbObject;
		}

		public Identity getCallerIdentity() {
			return null;
		}

		public Principal getCallerPrincipal() {
			return principal;
		}

		public EJBHome getEJBHome() {
			return home;
		}

		public Properties getEnvironment() {
			return null;
		}

		public boolean getRollbackOnly() throws IllegalStateException {
			return false;
		}

		public UserTransaction getUserTransaction() throws IllegalStateException {
			return null;
		}

		public boolean isCallerInRole(String s) {
			return false;
		}

		public boolean isCallerInRole(Identity identity) {
			return false;
		}

		public void setRollbackOnly() throws IllegalStateException {
			
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return ejbObject;
		}

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return null;
		}

		public EJBLocalHome getEJBLocalHome() {
			return null;
		}

		public MessageContext getMessageContext() throws IllegalStateException {
			return null;
		}

        public TimerService getTimerService() throws IllegalStateException {
            return null;
        }

	}
}
