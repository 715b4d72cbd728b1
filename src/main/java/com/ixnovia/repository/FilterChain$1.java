/*
 * Declares an empty package-private class with no members.
 */
package com.ixnovia.repository;

class FilterChain$1 {
}
