/*
 * Loads SQL script templates from the class path and renders them with the given properties. Raw
 * script text is cached by resource path. The FreeMarker template is parsed again on each call and
 * filled through Sql92Adapter with normalized property keys.
 */
package com.ixnovia.repository.util;

import com.ixnovia.repository.impl.db.adapters.Sql92Adapter;
import com.ixnovia.repository.impl.db.freemarker.utils.FreeMarkerUtils;

import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

public class GetScriptHelper {
	
	private final static Hashtable cache = new Hashtable();
	
	private GetScriptHelper() {}

	public static String getSQLString(String path, Properties props) throws IOException {
	  props.getProperty("com.ixnovia.repository.driver");
		props = FreeMarkerUtils.normalizeKeys(props);

		String sql = (String) cache.get(path);

		// A cached path skips the class path read.
		if (sql != null) {
			Template template = new Template("", new StringReader(sql));
			return Sql92Adapter.getSQLString(template, props);
		}

		try {
			cache.put(path, readString(path));

			sql = (String) cache.get(path);
			Template template = new Template("", new StringReader(sql));
			return Sql92Adapter.getSQLString(template, props);
			
		} catch (IOException e) {
			// A missing or unreadable resource surfaces as IllegalArgumentException, not
			// IOException.
			throw new IllegalArgumentException("i haven't any script for driver ");
		}
	}
	
	private static String readString(final String path) throws IOException {
		StringBuffer buffer = new StringBuffer();

		InputStream is = GetScriptHelper.class.getClassLoader().getResourceAsStream(path);
		if (is == null)
			throw new IOException("resource not found: " + path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String line = null;
		// Each line is rejoined with a newline, so the text ends with one whatever line endings
		// the source used.
		while ((line = reader.readLine()) != null)
			buffer.append(line).append('\n');
		
		return buffer.toString();
	}
	
}
