/*
 * A repository document backed by a single file or directory, used alone for files and as the
 * delegate inside LocalRepositoryFolder. Reads and writes go through FileInputStream and
 * FileOutputStream wrapped in the filter chains from fm. Paths are derived by cutting the root
 * folder's absolute mounting-point path off the file's absolute path. Security checks are skipped
 * when the handler's configuration does not force security.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.statemachine.StateMachineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class LocalRepositoryDocument extends AbstractDocument implements
		Mountable {

	// the backing file or directory
	protected File docfile;

	/**
	 * With init true, a missing file is created empty. LocalRepositoryFolder passes false, so a
	 * folder's directory is never created as a plain file.
	 */
	protected LocalRepositoryDocument(File file, LocalRepositoryHandler handler, boolean init, LazyConfiguration config) throws IOException, StateMachineException, NoSuchActivityException {
		super(handler, config);
		this.docfile = file;
		if (init)
			if (!docfile.exists())
				docfile.createNewFile();
	}

	public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
		try {
			// The root has no parent; the comparison uses equals against the handler's root
			// folder.
			if (getRepositoryHandler().getRootFolder().equals(this))
				return null;

			// return null if we have the root folder, or a new
			// LocalRepositoyFolder with the parent path
			File file = new File(docfile.getParent());
			assert file.isDirectory();
			String parentPath = constructParentPath();
			// The flag is true here, as at every place in this code that builds a folder.
			LazyConfiguration conf = new LazyConfiguration(parentPath, parentPath, true);
			return new LocalRepositoryFolder(file, (LocalRepositoryHandler)session, false, conf);
		} catch (StateMachineException e) {
				// The checked state-machine and activity exceptions are rethrown unchecked, so
				// callers only see IOException.
				throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
				throw new RuntimeException(e);
		}
	}

	public String getPath() {
		checkActivity(RepositoryDocumentActivity.GET_PATH);

		// get the root and construct the relative path
		LocalRepositoryFolder root = (LocalRepositoryFolder) getRepositoryHandler().getRootFolder();

		// With root "/data/repo" and file "/data/repo/a/b.txt", the substring is "/a/b.txt". This
		// relies on the file lying under the root.
		String rootpath = root.getMountingPoint().getAbsolutePath();
		String docpath = docfile.getAbsolutePath();
		String path = docpath.substring(rootpath.length(), docpath.length())
				.replace(File.separatorChar, '/');
		// The root itself yields "", which becomes "/". A result that does not start with '/' also
		// gets one prepended.
		if (("".equals(path) || path.charAt(0) != '/'))
			path = '/' + path;
		return path;
	}

	public java.util.Date getModificationDate() {
		return new Date(docfile.lastModified());
	}

	public InputStream getInputStream() throws IOException {
		checkActivity(RepositoryDocumentActivity.READ);
		InputStream is = new FileInputStream(docfile);
		// The raw file stream is wrapped by the input filter chain, and callers receive only the
		// filtered stream.
		return fm.createInputChain().doInputFilter(is);
	}

	public OutputStream getOutputStream() throws IOException {
		checkActivity(RepositoryDocumentActivity.WRITE);
		// FileOutputStream without append truncates the file as soon as it is opened.
		OutputStream os = new FileOutputStream(docfile);
		return fm.createOutputChain().doOutputFilter(os);
	}

	public OutputStream getOutputStream(boolean append) throws IOException {
		checkActivity(RepositoryDocumentActivity.WRITE);
		OutputStream os = new FileOutputStream(docfile, append);
		return fm.createOutputChain().doOutputFilter(os);
	}

	public File getFile() {
		return docfile;
	}

	protected String getNameInternal(){
		return docfile.getName().replace(File.separatorChar, '/');
	}

	/**
	 * Order matters: the handler may change the name, and the parent must be resolved before
	 * docfile changes. If the file system rename fails, an IOException is thrown and docfile and
	 * the configured path keep the old name.
	 */
	public synchronized void setName(String name) throws IOException {
		checkActivity(RepositoryDocumentActivity.SET_NAME);
		checkName(name);

		// The possibly rewritten name returned by the handler is used for everything below,
		// including the file rename.
		name = ((AbstractRepositoryHandler) getRepositoryHandler()).fireOnSetName(this, name);

		// the parent is looked up before the rename
		AbstractFolder parent = (AbstractFolder) getParentDocument();
		File newFile = new File(docfile.getParentFile(), name);
		if (!docfile.renameTo(newFile))
			throw new IOException("Could not rename " + docfile + " to " + newFile);
		super.setName(name);
		docfile = newFile;
		// The path is built from the parent looked up before the rename, and the new name is then
		// applied to both the full path and the id.
		String path = AbstractRepositoryHandler.constructPath(parent, name);
		
		((RepositoryDocumentConfiguration)config).setFullPath(path);
		config.setId(path);

	}

	public RepositoryHandler getRepositoryHandler() {
		return (RepositoryHandler)getSession();
	}
	
	public File getMountingPoint(){
		// The same file as getFile; Mountable callers use it, for example for deletion in
		// LocalRepositoryFolder.
		return docfile;
	}
	
	public SecuritySession getSecuritySession() {
		return (SecuritySession) getSession();
	}

	public long getSize() {
		return docfile.length();
	}
	
	public ActivityGuard getActivityGuard() {
		// no guard if security is not forced
		if (!((LocalRepositoryConfiguration) getRepositoryHandler()
				.getConfiguration()).getForceSecurity())
			return new ActivityGuard() {
				public boolean allowed(Activity activity) {
					return true;
				}
			};

		return super.getActivityGuard();
	}
}
