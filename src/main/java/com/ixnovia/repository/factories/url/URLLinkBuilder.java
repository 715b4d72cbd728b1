package com.ixnovia.repository.factories.url;

import com.ixnovia.repository.RepositoryConfiguration;

public interface URLLinkBuilder
{
	/**
	 * Assumes current session is the one on which the link was activated.
	 * If lastBuiltConfigration is not null, returns it as is.
	 */
	public abstract RepositoryConfiguration build(RepositoryConfiguration lastBuiltConfigration);

	/**
	 * Base for unchecked errors raised while building a configuration from a link; abstract, so
	 * callers throw a concrete subclass.
	 */
	static public abstract class Trauma extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public Trauma(){}

		public Trauma(String message) {super(message);}

		public Trauma(String message, Throwable cause) {super(message, cause);}

		public Trauma(Throwable cause) {super(cause);}
	}


}
