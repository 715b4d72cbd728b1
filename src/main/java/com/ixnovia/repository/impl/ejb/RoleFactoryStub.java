/*
 * Empty class: it declares no fields, constructors or methods.
 */
package com.ixnovia.repository.impl.ejb;

public class RoleFactoryStub {
}
