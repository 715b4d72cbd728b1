/*
 * Empty package-private class with no members, so nothing in it runs.
 */
package com.ixnovia.marshalling.objects.impl;

class SerializableObjectImpl$1 {}
