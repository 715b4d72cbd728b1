/*
 * Turns a repository URL string into a DocumentLink. URLParser splits the string into
 * implementation configs, a registered factory per config creates a builder, and the builders run
 * in reverse order so each wraps the configuration built after it. The finished configuration gets
 * the protocol:host URL and is passed with the parsed path to a DefaultLinkHandler.
 */
package com.ixnovia.repository.factories.url;

import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.url.parser.BufferNotConsumedException;
import com.ixnovia.repository.factories.url.parser.SourceDoesNotMatchException;

import java.util.Stack;

public class UrlLinkFactory {
	/**
	 * Eagerly created shared instance; getLink keeps its working state in locals and only reads
	 * the register.
	 */
	private static final UrlLinkFactory instance = new UrlLinkFactory();
	private final URLLinkBuilderFactoryRegister register = new URLLinkBuilderFactoryRegister();

	public static UrlLinkFactory getInstance() {
		return instance;
	}
	
	public DocumentLink getLink(String url)  
		throws UnknownUrlBuilderFactoryException, SourceDoesNotMatchException, BufferNotConsumedException {
		URLParser parser;
		parser = new URLParser(url);
		
		RepositoryURLConfig [] urlConfigs = parser.getRepositoryURLConfigs();
		Stack builders = new Stack();
	    for (int i = 0; i < urlConfigs.length; i++) {
            RepositoryURLConfig urlConfig = urlConfigs[i];
            // Lookup by implementation name; an unknown name stops the whole call with the runtime
            // exception below before any builder runs.
            URLLinkBuilderFactory fact = register.getFactory(urlConfig.getRepositoryImplName());
            if (fact == null) {
            	throw new UnknownUrlBuilderFactoryException(urlConfig.getRepositoryImplName(), url);
            }
            builders.push(fact.createBuilder(urlConfig));
        }
            
	    // Builders run innermost first; each one wraps the configuration built before it.
	    RepositoryConfiguration lastConfig = null;
	    while (! builders.isEmpty()) {
	    	URLLinkBuilder builder = (URLLinkBuilder) builders.pop();
	    	// E.g. for configs A then B, B.build(null) runs first and A.build receives its result.
	    	lastConfig = builder.build(lastConfig);
	    }
        
        lastConfig.setURL(parser.getRepositoryUrl());
		// The fourth argument is true when the path ends with '/'.
		return new DefaultLinkHandler(parser.getPath(), lastConfig, lastConfig.getSessionClassName(), parser.getPath() == null || parser.getPath().endsWith("/"), null, true);
	}

	public static class UnknownUrlBuilderFactoryException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String url;
		public UnknownUrlBuilderFactoryException(String implId, String url) {
			super("Cannot find implementation for implId:" + implId + " (url:" + url + ")");
			this.url = url;
		}
		public String getUrl() {
			return url;
		}
	}

}
