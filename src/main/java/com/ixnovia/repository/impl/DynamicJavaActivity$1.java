/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.repository.impl;

class DynamicJavaActivity$1 {
}
