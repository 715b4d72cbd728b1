package com.ixnovia.util.trauma;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static dispatcher for trauma diagnosis. A trauma exception declares a nested Diag interface and
 * a method Object diag(Diag, Object ctx); a handler implements the Diag interfaces of the traumas
 * it wants to hear about. These helpers find the diag method that matches the handler and call it
 * by reflection, so the caller does not have to test the exception types itself.
 */
public final class Trauma {

    private Trauma() {
    }

    /**
     * Diagnoses t and, if walkCauses is set, each of its causes in turn. Every throwable that has
     * a diag(D, Object) method with the handler implementing D gets called, and its result is the
     * ctx for the next one. Returns the last result, or ctx unchanged when nothing matched.
     */
    public static Object diag(Throwable t, Object handler, Object ctx, boolean walkCauses) {
        // Without walkCauses only t is diagnosed. Each throwable in the chain is matched against
        // the handler on its own.
        for (Throwable c = t; c != null; c = walkCauses ? c.getCause() : null) {
            // Nothing is excluded, so a base diag such as BaseTrauma's can match and itself
            // forward to the subclass through diagClass.
            Method m = findDiag(c.getClass(), handler, null);
            if (m != null)
                ctx = invoke(m, c, handler, ctx);
        }
        return ctx;
    }

    /**
     * Used by the diag(BaseDiag, Object) of a base trauma class: calls the concrete class's own
     * diag method whose Diag the handler implements, skipping the one that takes baseDiag, so the
     * base method is not entered again. Returns ctx unchanged when no such method exists.
     */
    public static Object diagClass(Throwable t, Class baseDiag, Object handler, Object ctx) {
        Method m = findDiag(t.getClass(), handler, baseDiag);
        if (m == null)
            return ctx;
        return invoke(m, t, handler, ctx);
    }

    /**
     * Looks for diag(D, Object) from the most derived class up, where handler is a D and D is not
     * the excluded interface.
     */
    private static Method findDiag(Class c, Object handler, Class excluded) {
        // The most derived class is searched first, so a subclass's own diag wins over one it
        // inherits.
        for (; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods has no fixed order, so if one class declares two diag methods the
            // handler fits, either may be chosen.
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                Method m = ms[i];
                Class[] params = m.getParameterTypes();
                // The second parameter must be exactly Object. A diag with a narrower ctx type is
                // not found.
                if (!"diag".equals(m.getName()) || params.length != 2 || params[1] != Object.class)
                    continue;
                // excluded is compared by identity, so a sub-interface of it still matches.
                if (params[0] != excluded && params[0].isInstance(handler))
                    return m;
            }
        }
        return null;
    }

    private static Object invoke(Method m, Throwable t, Object handler, Object ctx) {
        try {
            // The trauma classes are often nested in non-public classes.
            m.setAccessible(true);
            return m.invoke(t, new Object[] {handler, ctx});
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // A failing handler fails the caller as if it had been called directly.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            // Checked exceptions from diag are wrapped.
            throw new IllegalStateException(cause);
        }
    }
}
