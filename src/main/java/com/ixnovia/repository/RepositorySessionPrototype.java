package com.ixnovia.repository;

/**
 * The RepositorySessionPrototype is a simple represention of a RepositorySession, holding
 * the relevant information about a repository session.
 */

public interface RepositorySessionPrototype
{

    /**
     * The alias naming the session.
     */
    String getAlias();

    /**
     * The link locating the session's repository.
     */
    DocumentLink getLink();

    /**
     * True if this session is the group's current session.
     */
    boolean isCurrent();

}
