/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.ixnovia.repository.impl;

class DefaultRepositorySessionController$1 {}
