/*
 * Collects search settings through setters and turns them into a SearchDocsProvider when
 * createProvider is called. Each setting has a typed setter and a String setter, so values can
 * come from text configuration. The folder searched is the current folder from
 * RepositoryController at the moment the factory is constructed, not when the provider is created.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;

public class SearchDocsProviderFactory implements DocumentCollectionProviderFactory {
	
	public enum SearchMode {
		SEARCH_IN_DOCUMENTS_ONLY,
		SEARCH_IN_DOCUMENTS_AND_ANNOTATIONS,
		SEARCH_IN_ANNOTATIONS_ONLY 
	}

	private DocumentFilter filter;
	private DocumentFilter linkFilter;
	private boolean recursive;
	private String occurence;
	private String encoding;
	private int diveInLevels = 1;
	private SearchMode searchMode = SearchMode.SEARCH_IN_DOCUMENTS_ONLY;

	/**
	 * Read once, when the factory instance is created; later changes to the controller's current
	 * folder do not reach providers built from this factory.
	 */
	private transient RepositoryFolder curFolder = RepositoryController
			.getCurrentFolder();

	/**
	 * Each call builds a new provider from the settings as they stand at that moment, so setters
	 * called afterwards do not affect providers already created.
	 */
	public DocumentCollectionProvider createProvider() {
		return new SearchDocsProvider(filter, linkFilter,
				recursive, occurence, encoding, curFolder, diveInLevels, searchMode);
	}

	public void setFilter(DocumentFilter filter) {
		this.filter = filter;
	}

	public void setFilter(Object filter) {
		this.filter = (DocumentFilter) filter;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public void setRecursive(String recursive) {
		// An empty string leaves the previous value. Null is not caught here and sets false, as
		// does any text other than "true" in any letter case.
		if ("".equals(recursive))
			return;
		this.recursive = Boolean.valueOf(recursive).booleanValue();
	}

	public void setLinkFilter(DocumentFilter filter) {
		this.linkFilter = filter;
	}

	public void setLinkFilter(Object filter) {
		this.linkFilter = (DocumentFilter) filter;
	}

	public void setOccurence(String occurence) {
		if ("".equals(occurence))
			return;
		this.occurence = occurence;
	}

	public void setEncoding(String encoding) {
		if ("".equals(encoding))
			return;
		this.encoding = encoding;
	}

	public void setDiveInLevels(String diveInLevels) {
		// Unlike the other String setters, there is no empty-string guard: "" or non-numeric text
		// makes Integer.parseInt throw NumberFormatException.
		setDiveInLevels(Integer.parseInt(diveInLevels));
	}

	public void setDiveInLevels(int diveInLevels) {
		this.diveInLevels = diveInLevels;
	}

	public void setSearchMode(SearchMode mode) {
		this.searchMode = mode;
	}

	public void setSearchMode(String mode) {
		// The text must match a constant name exactly, for example "SEARCH_IN_ANNOTATIONS_ONLY";
		// anything else throws IllegalArgumentException.
		this.searchMode = SearchMode.valueOf(mode);
	}

}
