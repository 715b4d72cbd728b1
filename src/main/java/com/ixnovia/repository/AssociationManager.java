/*
 * Looks up the association object tied to a given repository document.
 */
package com.ixnovia.repository;

public interface AssociationManager {
  Association getAssociation(RepositoryDocument doc);
}
