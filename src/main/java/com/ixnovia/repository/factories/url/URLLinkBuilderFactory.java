/*
 * Creates a link builder for one repository URL configuration.
 */
package com.ixnovia.repository.factories.url;

public interface URLLinkBuilderFactory
{
	public abstract URLLinkBuilder createBuilder(RepositoryURLConfig urlConfig);

}
