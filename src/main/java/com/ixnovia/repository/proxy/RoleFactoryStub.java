/*
 * An abstract serializable base for RoleFactory implementations, adding no members.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.security.RoleFactory;

import java.io.Serializable;

public abstract class RoleFactoryStub implements RoleFactory, Serializable {
}
