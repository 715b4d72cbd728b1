/*
 * Settings for one archive-backed repository: the archive location, an alias used for naming, a
 * document filter applied on rename and on write, and the save-on-close flag. The same object acts
 * as an executable activity that performs no action.
 */
package com.ixnovia.repository.impl.memory.jar;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.XMLSerializable;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.AllowFilter;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;

public class JarIOFactoryConfiguration implements ListenerConfigurator, XMLSerializable {

	String alias;
	boolean resetJar;
	/**
	 * Not serialized; getJar resolves it again from jarPath on first use.
	 */
	transient RepositoryDocument jar;
	/**
	 * Null means unset, so getSaveWhenClosed falls back to the static default.
	 */
	Boolean saveWhenClosed;
	String jarPath;
	DocumentFilter filter = new AllowFilter();
	/**
	 * Static, so the default is shared by every configuration in the JVM, although it is set
	 * through an instance method.
	 */
	private static boolean defaultSaveWhenClosed;

	public boolean getResetJar() {
		return resetJar;
	}

	public void setResetJar(String reset) {
		// Boolean.valueOf accepts only "true" (ignoring case); any other text, or null, gives
		// false.
		resetJar = Boolean.valueOf(reset).booleanValue();
	}

	public void setResetJar(boolean reset) {
		resetJar = reset;
	}

	/**
	 * Resolved lazily from jarPath; a failed lookup is rethrown unchecked.
	 */
	public RepositoryDocument getJar() {
		if (jar == null) {
			try {
				jar = RepositoryController.getDocument(jarPath);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return jar;
	}
	public void setJarLink(String jarRelativePath) throws IOException {
		jarPath = jarRelativePath;
		// Records the path before resolving it, so jarPath is kept even when the lookup throws.
		jar = RepositoryController.getDocument(jarRelativePath);
	}

	public void setJar(RepositoryDocument jar) throws IOException {
		jarPath = jar.getPath();
		this.jar = jar;
	}

	/**
	 * Replaces the cached document without updating jarPath.
	 */
	public void setJarDocument(RepositoryDocument jarDoc) {
		jar = jarDoc;
	}

	public void setSaveWhenClosed(boolean saveWhenClosed) {
		this.saveWhenClosed = Boolean.valueOf(saveWhenClosed);
	}

	public void setSaveWhenClosed(String saveWhenClosed) {
		this.saveWhenClosed = Boolean.valueOf(saveWhenClosed);
	}

	public boolean getSaveWhenClosed() {
		// An explicit value always wins over the static default.
		return saveWhenClosed == null ? defaultSaveWhenClosed : saveWhenClosed
		        .booleanValue();
	}

	public void setDefaultSaveWhenClosed(boolean flag) {
		defaultSaveWhenClosed  = flag;
	}
	public boolean getDefaultSaveWhenClosed() {
		return defaultSaveWhenClosed;
	}

	public String getJarPath() {
		return jarPath;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setFilter(DocumentFilter filter) {
		this.filter = filter;
	}

	public void setFilter(Object filter) {
		setFilter((DocumentFilter) filter);
	}

	public DocumentFilter getFilter() {
		return filter;
	}

	public Registry getRegistry() {
		return null;
	}

	public InputStream getInputTemplate(Active target)
	        throws ExecutableActivityException, MarshallingException {
		return null;
	}

	public InputStream execute(Active target, InputStream input)
	        throws ExecutableActivityException, MarshallingException {
		return null;
	}

	public boolean requiresInput(Active target) {
		return false;
	}

	public boolean producesOutput(Active target) {
		return false;
	}

	public boolean requiresMarshalling() {
		return false;
	}

	public ActivityTool getActivityTool(Component parentComponent,
	        ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return getAlias();
	}

	public String getDescription() {
		return getAlias();
	}

	public String getId() {
		// Two configurations with the same alias get the same id.
		return getClass().getName() + "." + getAlias();
	}


}
