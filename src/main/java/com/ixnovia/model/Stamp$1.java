/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.model;

class Stamp$1 {}
