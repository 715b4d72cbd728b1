/*
 * An abstract serializable base for SecuritySession implementations, adding no members.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.security.SecuritySession;

import java.io.Serializable;

public abstract class SecuritySessionStub implements SecuritySession, Serializable {
}
