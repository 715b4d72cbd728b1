package com.ixnovia.repository;

import com.ixnovia.security.SecuritySubjectAdministrator;

/**
 * @see com.ixnovia.security.SecuritySubjectAdministrator for further informations on available methods
 * @see com.ixnovia.repository.RepositoryDocument
 */
public interface RepositoryDocumentAdministrator extends SecuritySubjectAdministrator
{
}
