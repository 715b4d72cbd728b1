package com.ixnovia.repository;

import com.ixnovia.security.SecuritySubjectContainerAdministrator;

/**
 * Administrator of a repository
 * 
 * see {@link SecuritySubjectContainerAdministrator}
 *
 */
public interface RepositoryAdministrator extends SecuritySubjectContainerAdministrator
{
}
