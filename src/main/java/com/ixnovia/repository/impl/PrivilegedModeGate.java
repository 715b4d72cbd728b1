/*
 * Runs a Runnable with the system listener suspended and privileged mode entered, then leaves
 * privileged mode and resumes the listener in reverse order, even when the runnable throws.
 */
package com.ixnovia.repository.impl;

public class PrivilegedModeGate {

    private final PrivilegedModeSwitcher ps;

    private final SystemListener systemListener;


    public PrivilegedModeGate(PrivilegedModeSwitcher ps, SystemListener systemListener) {
        this.ps = ps;
        this.systemListener = systemListener;
    }

    public void enter(Runnable runnable) {
        systemListener.suspend();
        ps.enter();
        try {
            runnable.run();
        } finally {
            ps.leave();
            systemListener.resume();
        }

    }
}
