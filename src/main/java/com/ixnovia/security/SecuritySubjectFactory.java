/*
 * Wraps an object in a dynamic proxy that also implements SecuritySubject, so each call is checked
 * against a guard before it reaches the object. makeSecured builds the proxy and gives it a
 * Handler. The Handler sends SecuritySubject methods to the guard and maps every other method name
 * to an Activity, then asks the guard's activity guard whether that activity is allowed. The set
 * of SecuritySubject methods is built once in a static block and shared by every Handler.
 */
package com.ixnovia.security;

import com.ixnovia.active.Activity;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.repository.RepositoryDocumentActivity;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Fabrika za ambalaovae objekta u SecuritySubject.
 */
public class SecuritySubjectFactory {
    /**
     * Formira proxy za delegat <code>original</code> koji implementira <code>SecuritySubject</code> interfejs.
     * Ako je objekat vec <code>SecuritySubject</code>, vraca se nepromenjen.
     *
     * @param original Objekt koji treba ambalaova.
     * @param guard Sigurnosni objekat koji se koristi u ambalovanju objekta <code>original</code>.
     * @return proxy koji prosleuje poruke u odnosu na secured akciju
     * @throws IllegalArgumentException ako proxy ne moze da se formira.
     */
    public static Object makeSecured(Object original, SecuritySubject guard) throws IllegalArgumentException {
        // ne pravi se proxy na proxy
        if (original instanceof SecuritySubject) {
            return original;
        }

        // The proxy implements each interface reported for the object's class, plus
        // SecuritySubject appended last; if both declare the same method, Proxy passes the earlier
        // interface's Method, so that call is checked and goes to the object.
        Class[] ifaces = ProxyUtils.getAllInterfaces(original.getClass());
        Class[] nifaces = new Class[ifaces.length + 1];
        System.arraycopy(ifaces, 0, nifaces, 0, ifaces.length);
        nifaces[nifaces.length - 1] = SecuritySubject.class;
        // The interfaces must be visible from this class's loader, or Proxy throws
        // IllegalArgumentException.
        Object proxy = Proxy.newProxyInstance(SecuritySubjectFactory.class.getClassLoader(),
                nifaces, new Handler(original, guard));
        // Gives a self-aware object a back-reference to its own proxy.
        if (original instanceof SecuritySubjectProxied) {
            ((SecuritySubjectProxied) original).setSecuritySubjectProxy(proxy);
        }
        return proxy;
    }

    private static final Set securitySubjectMethods = new HashSet();

    static {
        Method[] meths = SecuritySubject.class.getMethods();
        for (int i = 0; i < meths.length; i++) {
            Method method = meths[i];
            securitySubjectMethods.add(method);
        }
    }

    /**
     * Hendler koji pozive SecuritySubject metoda prosleduje delegatu, a ostale proverava pa prosleduje objektu.
     */
    static final class Handler implements InvocationHandler, Serializable {
        private final Object instance;
        private final SecuritySubject delegate;
        /**
         * The guard's activities keyed by id, filled once in the constructor; a method whose name
         * equals an activity id is governed by that activity.
         */
        private final Map subjectActivities = new HashMap();

        public Handler(Object instance, SecuritySubject guard) {
            this.instance = instance;
            this.delegate = guard;

            Set set = this.delegate.getActivities();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                Activity activity = (Activity) iterator.next();
                subjectActivities.put(activity.getId(), activity);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (securitySubjectMethods.contains(method)) {
                    return method.invoke(delegate, args);
                }

                checkSecurity(method);
                return method.invoke(instance, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception the target threw,
                // not InvocationTargetException.
                throw e.getTargetException();
            }
        }

        private void checkSecurity(final Method method) throws SecurityException {
            Activity act = (Activity) subjectActivities.get(method.getName());
            if (act != null) {
                checkActivity(act);
            } else {
                // With no matching activity, the name prefix decides: get or is needs READ, set,
                // add or remove needs WRITE, and any other method runs unchecked.
                if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                    checkActivity(RepositoryDocumentActivity.READ);
                } else if (method.getName().startsWith("set") || method.getName().startsWith("add") ||
                        method.getName().startsWith("remove")) {
                    checkActivity(RepositoryDocumentActivity.WRITE);
                }
            }
        }

        private void checkActivity(final Activity act) throws SecurityException {
            if (!delegate.getActivityGuard().allowed(act)) {
                throw new SecurityException("Activity " + act.getName() + "(" + act.getId() + ") forbidden.");
            }
        }
    }
}
