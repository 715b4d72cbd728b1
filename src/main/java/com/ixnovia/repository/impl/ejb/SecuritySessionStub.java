/*
 * Empty final class: it declares no members and cannot be extended.
 */
package com.ixnovia.repository.impl.ejb;

public final class SecuritySessionStub {
}
