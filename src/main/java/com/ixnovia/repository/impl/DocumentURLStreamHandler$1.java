/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.repository.impl;

class DocumentURLStreamHandler$1 {
}
