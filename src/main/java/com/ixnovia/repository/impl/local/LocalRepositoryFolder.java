/*
 * A repository folder backed by a directory. Name, parent, id, date and rename are delegated to a
 * LocalRepositoryDocument built on the same directory and configuration. Children are not cached:
 * getChild and getDocumentsInternal build new document or folder objects from the file system on
 * each call, and their paths come from the parent's path plus the child's name. Creation makes
 * files or directories on disk at once, and deletion removes the whole subtree.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.statemachine.StateMachineException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalRepositoryFolder extends AbstractFolder implements Mountable {
	// the delegating document
	private final LocalRepositoryDocument delegate;

	public LocalRepositoryFolder(File dir, LocalRepositoryHandler handler, boolean init, LazyConfiguration config) throws IOException, StateMachineException, NoSuchActivityException {
		super(handler, config);

		// The delegate is built with init false so it never calls createNewFile; the directory is
		// created below with mkdirs instead.
		delegate = new LocalRepositoryDocument(dir, handler, false, config);
		if (init)
			if (!delegate.docfile.exists())
				delegate.docfile.mkdirs();
	}

	public RepositoryDocument getChild(RepositoryFolder parent, String childName)
			throws IOException {
		try {
			// The parent must be a LocalRepositoryFolder; its directory is the base for the child
			// lookup.
			File file = new File(((LocalRepositoryFolder) parent).getMountingPoint(), childName);
			// A missing child gives null, not an exception.
			if (!file.exists())
				return null;
			String path = AbstractRepositoryHandler.constructPath((AbstractFolder)parent, childName);
			if (file.isDirectory()) {
				LazyConfiguration conf = new LazyConfiguration(path, path, true);
				return new LocalRepositoryFolder(file, (LocalRepositoryHandler)session, false, conf);
			}
			else if (file.isFile()) {
				LazyConfiguration conf = new LazyConfiguration(path, path, false);
				return new LocalRepositoryDocument(file, (LocalRepositoryHandler)session, false, conf);
			}
			else
				throw new IllegalArgumentException(
						"unknown local document type");
		} catch (StateMachineException e) {
				throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
				throw new RuntimeException(e);
		}
	}

	protected RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config)
			throws IOException {
		checkActivity(RepositoryDocumentActivity.CREATE_DOCUMENT);

		File file = new File(getMountingPoint(), name);
		LazyConfiguration conf;
		String path = AbstractRepositoryHandler.constructPath(this, name);
		// Without a caller configuration, only the path, id and document flag are set; otherwise
		// the given configuration is passed along with them.
		if (config == null)
			conf = new LazyConfiguration(path, path, false);
		else
			conf = new LazyConfiguration(path, path, false, config);
		try {
			// init true creates the empty file on disk if it does not exist yet.
			return new LocalRepositoryDocument(file, (LocalRepositoryHandler)session, true, conf);
		} catch (StateMachineException e) {
				throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
				throw new RuntimeException(e);
		}
	}

	protected RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config)
			throws IOException {
		checkActivity(RepositoryDocumentActivity.CREATE_FOLDER);

		File file = new File(getMountingPoint(), name);
		LazyConfiguration conf;
		String path = AbstractRepositoryHandler.constructPath(this, name);
		if (config == null)
			conf = new LazyConfiguration(path, path, true);
		else
			conf = new LazyConfiguration(path, path, true, config);
		try {
			// The handler comes from the delegate, which holds the same session this folder was
			// built with.
			return new LocalRepositoryFolder(file, (LocalRepositoryHandler)delegate.getRepositoryHandler(), true, conf);
		} catch (StateMachineException e) {
				throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
				throw new RuntimeException(e);
		}
	}

	protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
		// The document must be Mountable, so both LocalRepositoryDocument and
		// LocalRepositoryFolder can be deleted here.
		Mountable m = (Mountable) doc;
		erase(m.getMountingPoint());
	}

	private static void erase(File mp) {
		File[] files = mp.listFiles();
		// A plain file is deleted directly. For a directory, its children are deleted depth-first
		// and the directory itself last.
		if (!mp.isDirectory()) {
			mp.delete();
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				erase(file);
			} else {
				file.delete();
			}
		}
		mp.delete();
	}

	public java.util.Date getModificationDate() {
		return delegate.getModificationDate();
	}

	public Object getId() {
		return delegate.getId();
	}

	protected String getNameInternal(){
		// The root folder always reports an empty name, whatever its directory on disk is called.
		if (getRepositoryHandler().getRootFolder().equals(this))
			return "";
		else
			return delegate.getNameInternal();
	}

	public String getName() {
		if (getRepositoryHandler().getRootFolder().equals(this))
			return "";
		else
			return delegate.getName();
	}

	public void setName(String name) throws IOException {
		// Renaming goes through the delegate, which renames the directory on disk and updates the
		// delegate's configuration.
		delegate.setName(name);
	}

	public RepositoryFolder getParentDocument() throws IllegalStateException,
			IOException {
		if (getRepositoryHandler().getRootFolder().equals(this))
			return null;
		else
			return delegate.getParentDocument();
	}

	public RepositoryHandler getRepositoryHandler() {
		return (RepositoryHandler)session;
	}

	public RepositoryDocument[] getDocumentsInternal() throws IOException {
		File[] files = delegate.docfile.listFiles();
		// listFiles returns null when the path is not a readable directory; that case is treated
		// as an empty folder.
		if (files == null)
			files = new File[0];
		List docs = new ArrayList();
		int ll = files.length;
		for (int i = 0; i < ll; i++) {
			String path = getPathInternal();
			// The root path "/" already ends in a slash, so "a.txt" becomes "/a.txt". Under
			// "/docs" it becomes "/docs/a.txt".
			if ("/".equals(path))
				path += files[i].getName();
			else
				path = path + "/" + files[i].getName();
			if (files[i].isFile()) {
				try {
					LazyConfiguration conf = new LazyConfiguration(path, path, false);
					LocalRepositoryDocument doc = new LocalRepositoryDocument(
							files[i], (LocalRepositoryHandler)session, false, conf);
					docs.add(doc);
				} catch (IOException e) {
					// With init false the constructor does not touch the file, so this branch is
					// treated as unreachable and only asserted.
					assert false : "the file [" + files[i]
							+ "] must exists";
				} catch (StateMachineException e) {
					throw new RuntimeException(e);
				} catch (NoSuchActivityException e) {
					throw new RuntimeException(e);
				}
			} else if (files[i].isDirectory()) {
				try {
					LazyConfiguration conf = new LazyConfiguration(path, path, true);
					LocalRepositoryFolder f = new LocalRepositoryFolder(
							files[i], (LocalRepositoryHandler)session, false, conf);
					docs.add(f);
				} catch (IOException e) {
					assert false : "the file [" + files[i]
							+ "] must exists";
				} catch (StateMachineException e) {
					throw new RuntimeException(e);
				} catch (NoSuchActivityException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// The order follows File.listFiles, which guarantees no particular order.
		return (RepositoryDocument[]) docs
				.toArray(new RepositoryDocument[docs.size()]);
	}

	public String getPath() {
		// Same derivation as LocalRepositoryDocument.getPath, using the delegate's directory; the
		// root yields "/".
		checkActivity(RepositoryDocumentActivity.GET_PATH);

		// get the root and construct the relative path
		LocalRepositoryFolder root = (LocalRepositoryFolder) getRepositoryHandler().getRootFolder();

		String rootpath = root.getMountingPoint().getAbsolutePath();
		String docpath = delegate.docfile.getAbsolutePath();
		String path = docpath.substring(rootpath.length(), docpath.length())
				.replace(File.separatorChar, '/');
		if (("".equals(path) || path.charAt(0) != '/'))
			path = '/' + path;
		return path;
	}

	public File getFolder() {
		// Same directory as getMountingPoint; both return the delegate's file, so a rename through
		// setName is reflected here.
		return delegate.docfile;
	}

	public File getMountingPoint() {
		return delegate.docfile;
	}
}
