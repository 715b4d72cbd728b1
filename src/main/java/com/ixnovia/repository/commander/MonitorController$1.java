/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.repository.commander;

class MonitorController$1 {
}
