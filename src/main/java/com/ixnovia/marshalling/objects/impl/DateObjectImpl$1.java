/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ixnovia.marshalling.objects.impl;

class DateObjectImpl$1 {}
