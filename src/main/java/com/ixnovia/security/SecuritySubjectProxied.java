package com.ixnovia.security;

/**
 * Interfejs koji prenosi informacije o <code>SecuritySubject</code> objektu.
 * Ovaj interfejs obezbeuje pronalaenje SecuritySubject-a za obini objekat kada je smeten u proxy.
 */
public interface SecuritySubjectProxied {
    void setSecuritySubjectProxy(Object subject);

    Object getRealObjectOfSecuritySubjectProxy();

    Object getSecuritySubjectProxy();
}
