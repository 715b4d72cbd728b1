/*
 * Marker interface with no members, handed out per document by an association manager.
 */
package com.ixnovia.repository;

public interface Association {
}
