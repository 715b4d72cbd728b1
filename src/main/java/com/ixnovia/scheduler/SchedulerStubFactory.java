package com.ixnovia.scheduler;

import com.ixnovia.tasks.quartz.TaskScheduler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.quartz.Scheduler;

/**
 * Builds the Scheduler of QuartzSchedulerService's EJB mode: the bean whose home is bound under
 * "scheduler" in the JNDI context that the service's properties describe is created, and each
 * Scheduler call is forwarded to the method of the same name and parameters of that bean.
 */
public class SchedulerStubFactory {

    /**
     * Every call looks up the home and creates a new bean, so each stub has a bean of its own.
     */
    public static Scheduler newStub(Properties props) throws NamingException, CreateException, RemoteException {
        Object home = new InitialContext(props).lookup(TaskScheduler.TASK_SCHEDULER_SERVICE_JNDI_PATH);
        final Object bean;
        try {
            // The home's type is not known here, so create() is found by name and called
            // reflectively.
            bean = home.getClass().getMethod("create").invoke(home);
        } catch (InvocationTargetException e) {
            // A CreateException thrown by create() reaches the caller as is; anything else it
            // throws becomes a RemoteException.
            if (e.getCause() instanceof CreateException)
                throw (CreateException) e.getCause();
            throw new RemoteException("create failed", e.getCause());
        } catch (Exception e) {
            // Reached when the home has no public create() or it cannot be called.
            throw new RemoteException("scheduler home has no create()", e);
        }
        return (Scheduler) Proxy.newProxyInstance(Scheduler.class.getClassLoader(), new Class[] {Scheduler.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            // The bean method is looked up on every call. If the bean lacks it,
                            // the caller gets an UndeclaredThrowableException.
                            return bean.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapped, so the caller sees the bean's own exception.
                            throw e.getCause();
                        }
                    }
                });
    }
}
