package com.ixnovia.util.trauma;

/**
 * Base of the unchecked "Runtime" inner classes of trauma exceptions. Such an inner class carries
 * its enclosing checked trauma in a public field named trauma, through code that may only throw
 * unchecked exceptions. That trauma is reported as the cause, so a printed stack trace shows it.
 */
public class RuntimeTrauma extends RuntimeException {

    public RuntimeTrauma() {
    }

    /**
     * The field is set by the subclass after this constructor has run, so it is read here on
     * demand.
     */
    public synchronized Throwable getCause() {
        try {
            // getField finds only public fields, inherited ones included, so the subclass field
            // must be public.
            Object trauma = getClass().getField("trauma").get(this);
            // Before the field is set, or when it holds no Throwable, the ordinary cause is used.
            if (trauma instanceof Throwable)
                return (Throwable) trauma;
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return super.getCause();
    }
}
