/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.repository.impl;

class DynamicScriptActivity$1 {
}
