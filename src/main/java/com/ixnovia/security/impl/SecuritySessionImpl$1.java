/*
 * An empty package-private class with no members or behavior.
 */
package com.ixnovia.security.impl;

class SecuritySessionImpl$1 {
}
