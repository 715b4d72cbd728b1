/*
 * Turns a flat `Properties` map into a repository configuration. `createConfiguration` picks a
 * concrete subclass by naming convention from the repository class name, builds it reflectively
 * with the same properties, and then calls its `construct`. The base `construct` fills a
 * `DefaultRepositoryConfiguration` with the session class, credentials, alias, optional document
 * filter, lookup paths and listeners. Subclasses can override `construct` to add settings of their
 * own.
 */
package com.ixnovia.repository.factories;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultListenerConfiguration;
import com.ixnovia.repository.impl.DefaultListenerConfigurator;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.Log;
import com.ixnovia.util.container.Initializer;
import com.ixnovia.util.container.PropertiesInitializer;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class PropertiesFactory
{
	/**
	 * Protected so subclasses can read extra keys from the same map in an overridden `construct`.
	 */
	protected Properties props;

	public PropertiesFactory(Properties props)
	{
		this.props = props;
	}

	/**
	 * The subclass name is the repository class name with "PropertiesFactory" appended, e.g.
	 * "a.b.Repo" gives "a.b.RepoPropertiesFactory". That class must declare a public constructor
	 * taking `Properties`, because `getConstructor` only finds public ones. A missing constructor
	 * or one that throws is rethrown as `RuntimeException`.
	 */
	static public RepositoryConfiguration createConfiguration(Properties props)
	throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		String repClass = props.getProperty("com.ixnovia.repository.classname");
		if (repClass == null)
			throw new IllegalArgumentException("com.ixnovia.repository.classname key missing");

		String configuratorClassName = repClass + "PropertiesFactory";
		Class configuratorClass = Class.forName(configuratorClassName);

		PropertiesFactory factory = null;
		try
		{
			factory = (PropertiesFactory)configuratorClass.getConstructor(
				new Class[] { Properties.class }).newInstance(new Object[] { props });
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}

		// Guarantees `construct` reads exactly the map passed here, whatever the subclass
		// constructor did with its argument.
		factory.props = props;

		return factory.construct();
	}

	public RepositoryConfiguration construct()
	{
		DefaultRepositoryConfiguration drc = new DefaultRepositoryConfiguration();

		String repClass = props.getProperty("com.ixnovia.repository.classname");
		if (repClass == null)
			throw new IllegalArgumentException("com.ixnovia.repository.classname key missing");

		drc.setSessionClassName(repClass);

		UserCredentials uc = new UserCredentials(props);
		drc.setCredentials(uc);

		String alias = props.getProperty("com.ixnovia.repository.nick");
		if (alias != null)
			drc.setAlias(alias);

		// The filter key's value serves twice: as the filter's class name and as the key prefix
		// under which `PropertiesInitializer` finds that filter's own settings. With no key, the
		// filter stays null and null is stored.
		String fprop = props.getProperty("com.ixnovia.repository.filter");
		DocumentFilter filter = null;
		if (fprop != null)
		{
			String negativeFilter = props.getProperty(fprop+".negative");
			String positiveFilter = props.getProperty(fprop+".positive");

			Initializer initializer = new PropertiesInitializer(props, fprop);
			try
			{
				filter = (DocumentFilter)initializer.newInstance(Class.forName(fprop));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		drc.setFilter(filter);

		// Semicolon-separated list; without the key no lookup paths are set at all.
		String paths = props.getProperty("com.ixnovia.repository.paths");
		if (paths != null)
			drc.setLookupPaths(makeLookupPaths(paths));

		initListeners(drc);

		return drc;
	}

	/**
	 * Each key of the exact form "com.ixnovia.repository.listeners[name]" defines one listener; keys
	 * with anything after the closing bracket (".index", ".config") are skipped here and read as
	 * attributes of that listener.
	 */
	void initListeners(DefaultRepositoryConfiguration repConfig)
	{
		Iterator iterator = props.keySet().iterator();

		while (iterator.hasNext())
		{
			String propName = (String)iterator.next();

			if (propName.startsWith("com.ixnovia.repository.listeners["))
			{
				// A listener class key ends with its closing bracket, so any key where the first
				// `]` is not the last character is an attribute of some listener and is skipped
				// here.
				int rb = propName.indexOf(']');
				if (rb != propName.length()-1)
					continue;

				DefaultListenerConfiguration lconfig = new DefaultListenerConfiguration();

				String listName = propName.substring("com.ixnovia.repository.listeners[".length(), propName.length()-1);
				lconfig.setAlias(listName);

				lconfig.setListenerClass(props.getProperty("com.ixnovia.repository.listeners["+listName+"]"));

				// The `.index` value is required: a missing key throws `IllegalArgumentException`,
				// and a non-numeric value makes `parseInt` below throw `NumberFormatException`.
				String index = props.getProperty("com.ixnovia.repository.listeners["+listName+"].index");
				if (index == null)
					throw new IllegalArgumentException("com.ixnovia.repository.listeners["+listName+"].index property missing");

				ListenerConfigurator configBean;

				// The `.config` value is the configurator class name and also the prefix for its
				// settings. Without it, a `DefaultListenerConfigurator` is used.
				String configClassName = props.getProperty("com.ixnovia.repository.listeners["+listName+"].config");
				if (configClassName != null)
				{
					Initializer initializer = new PropertiesInitializer(props, "com.ixnovia.repository.listeners["+listName+"].config");
					try
					{
						configBean = (ListenerConfigurator)initializer.newInstance(Class.forName(configClassName));
					}
					catch (Exception e)
					{
						Log.err(e);
						throw new RuntimeException(e);
					}
				}
				else
					configBean = new DefaultListenerConfigurator();

				configBean.setAlias(listName);

				lconfig.setConfigBean(configBean);

				repConfig.addListenerConfiguration(lconfig, Integer.parseInt(index));
			}
		}
	}

	/**
	 * `StringTokenizer` drops empty tokens, so "a;;b;" yields [a, b]; whitespace around entries is
	 * kept as part of the path.
	 */
	Vector makeLookupPaths(String paths)
	{
		Vector lps = new Vector();

		StringTokenizer tokenizer = new StringTokenizer(paths, ";");

		while (tokenizer.hasMoreTokens())
		{
			String path = tokenizer.nextToken();
			lps.add(path);
		}

		return lps;
	}
}
