package com.ixnovia.repository.impl;

/**
 * this interface is used internally by repository implementation to switch privileged mode on / off.
 *
 */

public interface PrivilegedModeSwitcher {

    /**
     * Every call must be paired with leave(), normally in a finally block.
     */
    void enter();

    void leave();

    boolean isPrivilegedMode();

}
