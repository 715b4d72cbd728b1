/*
 * Keeps an ordered list of filter factories for one repository document, plus a lookup by alias,
 * and hands itself to each factory through setManager so factories can reach the document and each
 * other. Factories are added at construction, appended or inserted at a position, and each add
 * updates both the list and the alias map. Each removal clears the factory's manager before
 * dropping it from both. Input and output chains are created on demand and given this manager.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.repository.RepositoryDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple filter manager that passes itself to factories it holds.
 */

public class FilterManagerImpl implements FilterManager {
	
	final RepositoryDocument doc;
	
	/**
	 * Holds the factories in chain order; unlike the map, it can hold two factories that share an
	 * alias.
	 */
	final List factories = new ArrayList();
	
	/**
	 * Maps alias to factory; a later factory with the same alias replaces the earlier entry here,
	 * while both stay in the list.
	 */
	final Map map = new HashMap();

	public FilterManagerImpl(RepositoryDocument doc) {
	
		this.doc = doc;
	
	}
	
	public FilterManagerImpl(RepositoryDocument doc, FilterFactory filterFactory) {
		
		this.doc = doc;
		
		addFactory(filterFactory);
		
	}
	

	public FilterManagerImpl(RepositoryDocument doc, FilterFactory factories[]) {
		
		this.doc = doc;
		
		for (int i = 0; i < factories.length; i++) {
			
			FilterFactory factory = factories[i];
			
			addFactory(factory);
			
		}
		
	}

	public synchronized void addFactory(FilterFactory factory) {

		factories.add(factory);
		
		map.put(factory.getAlias(), factory);
		
		factory.setManager(this);

	}

	public synchronized void insertFactory(int position, FilterFactory factory)
			throws IndexOutOfBoundsException {

		// The position may equal the size, which appends; for a list of 3, positions 0 to 3 are
		// accepted.
		if (position > factories.size() || position < 0) {

			throw new IndexOutOfBoundsException("" + position + ">="
					+ factories.size());

		}

		factories.add(position, factory);
		
		map.put(factory.getAlias(), factory);

		factory.setManager(this);

	}

	public synchronized List getFactories() {

		return new ArrayList(factories);

	}

	public synchronized FilterFactory getFactory(String alias) throws IllegalArgumentException {
		
		if (!map.containsKey(alias)) {
			
			throw new IllegalArgumentException("No such filter factory " + alias);
			
		}
		
		return (FilterFactory)map.get(alias);
		
	}
	
	public boolean hasFactory(String alias) {
		
		return map.containsKey(alias);
		
	}
	
	public synchronized FilterFactory getFactory(int position)
			throws IndexOutOfBoundsException {

		if (position >= factories.size()) {

			throw new IndexOutOfBoundsException("" + position + ">="
					+ factories.size());

		}

		return (FilterFactory)factories.get(position);
		
	}

	public synchronized void removeFactory(
			String alias) throws IllegalArgumentException {
		
		if (!map.containsKey(alias)) {
			
			throw new IllegalArgumentException("No such filter factory " + alias);
			
		}
		
		// The alias resolves to the most recently added factory with that alias, and list removal
		// then drops the first element equal to it.
		FilterFactory fact = (FilterFactory)map.get(alias);
		
		fact.setManager(null);
		
		map.remove(fact.getAlias());
		
		factories.remove(fact);

	}
	
	public synchronized void removeFactory(
			int position) throws IndexOutOfBoundsException {

		if (position >= factories.size() || position < 0) {

			throw new IndexOutOfBoundsException("" + position + ">="
					+ factories.size());

		}

		FilterFactory fact = (FilterFactory) factories.get(position);

		fact.setManager(null);

		map.remove(fact.getAlias());
		
		factories.remove(fact);

	}

	/**
	 * Each call returns a new chain object bound to this manager.
	 */
	public InputFilterChain createInputChain() {

		return new InputFilterChainImpl(this);

	}

	public OutputFilterChain createOutputChain() {

		return new OutputFilterChainImpl(this);

	}

	public RepositoryDocument getDocument() {

		return doc;

	}

}
