package com.ixnovia.util.ui;

/**
 * Hook called before the calendar UI is built. The calendar (CalendarDialog) uses plain Swing
 * only, so there is nothing to register and register() does nothing.
 */
public class SmartJSwingInitializer {

    /**
     * Has no effect, so it may be called any number of times.
     */
    public static void register() {
        // Nothing to initialize for plain Swing components.
    }
}
