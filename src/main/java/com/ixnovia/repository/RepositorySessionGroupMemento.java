package com.ixnovia.repository;

/**
 * A state keeper/restoration mechanism for repository sessionGroups.
 */
public interface RepositorySessionGroupMemento
{
    /**
     * Applies the kept state to the given session group, changing that group.
     */
    void restore(RepositorySessionGroup sessionGroup);
}
