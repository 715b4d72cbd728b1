/*
 * Supplies the default link builder. Its factory ignores the URL config and always returns one
 * shared stateless instance. `build` returns a configuration already built, or else the current
 * session's configuration.
 */
package com.ixnovia.repository.factories.url;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryController;

public class DefaultURLLinkBuilder implements URLLinkBuilder
{
	public static class Factory implements URLLinkBuilderFactory
	{
		public URLLinkBuilder createBuilder(RepositoryURLConfig urlConfig)
		{
			return instance;
		}
	}

	private static final URLLinkBuilder instance = new DefaultURLLinkBuilder();


	public RepositoryConfiguration build(RepositoryConfiguration lastBuilt)
	{
		if (lastBuilt != null)
			return lastBuilt;

		// When nothing was built before, the link is resolved against whatever session is current
		// at call time.
		return RepositoryController.getCurrentSession().getConfiguration();
	}

}
