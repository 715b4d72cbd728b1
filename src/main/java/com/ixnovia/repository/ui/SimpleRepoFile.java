/*
 * Presents a repository document as a java.io.File so Swing file choosers can browse it. The path
 * string is the handler's alias, a colon, then the repository path. Only the path and handler are
 * kept, so each query such as exists, isDirectory, length or lastModified looks the document up
 * again through the handler and follows the repository's current state. A missing document reads
 * as nonexistent, with zero length and zero time. Children and parents are built as new instances
 * that carry a handler.
 */
package com.ixnovia.repository.ui;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;

import java.io.File;
import java.io.IOException;

public class SimpleRepoFile extends File {

	private static final String ROOT = "/";
	private final RepositoryHandler handler;

	/**
	 * The child takes the parent's handler, so relativepath is resolved inside the same
	 * repository.
	 */
	public SimpleRepoFile(SimpleRepoFile dir, String relativepath) {
		super(dir, relativepath);
		this.handler = dir.handler;
	}

	public SimpleRepoFile(RepositoryDocument document) {
		super(createPath(document));
		handler = document.getRepositoryHandler();
	}

	public SimpleRepoFile(RepositoryHandler handler, String absolutepath) {
		// File joins the parent 'alias:' with the absolute path; getRepositoryPath later strips
		// the alias off again.
		super(handler.getAlias() + ":", absolutepath);
		this.handler = handler;
	}

	public String getRepositoryPath() {
		String path = getPath();
		
		int i = path.indexOf(':');
		// Everything up to the first colon is the alias, and backslashes, which File uses as
		// separators on Windows, become slashes. Example: 'docs:/a/b' gives '/a/b'.
		return path.substring(i + 1).replace('\\', '/');
	}
	private static String createPath(RepositoryDocument document) {
		if (document == null)
			return null;

		RepositoryHandler repositoryHandler = document.getRepositoryHandler();
		StringBuffer sb = new StringBuffer();
		
		sb.append(repositoryHandler.getAlias());
		sb.append(':');
		sb.append(document.getPath());
		return sb.toString();

	}

	public RepositoryHandler getHandler() {
		return handler;
	}

	public RepositoryDocument getDocument() {
		try {
			RepositoryHandler handler = getHandler();
			// Without a handler there is nothing to look up; a read error is printed and also
			// reads as a missing document.
			return handler == null ? null : handler.getDocument(getRepositoryPath());
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isRoot() {
		String path = getRepositoryPath();
		// An empty repository path, as left when getParentFile trims '/a', also counts as the
		// root.
		if("".equals(path))
			path = ROOT;
			
		return ROOT.equals(path);
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public boolean exists() {
		return getDocument() != null;
	}

	@Override
	public boolean isDirectory() {
		return getDocument() instanceof RepositoryFolder;
	}

	@Override
	public String[] list() {
		// Returns names only, and gives null both for non-folders and on a read error, as
		// File.list does for non-directories.
		if (isDirectory()) {
			RepositoryFolder folder = (RepositoryFolder)getDocument();
			try {
				RepositoryDocument[] documents = folder.getDocuments();
				String[] files = new String[documents.length];
				for (int i = 0; i < files.length; i++) {
					files[i] = documents[i].getName();
				}
				return files;
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		else
			return null;
	}

	@Override
	public File[] listFiles() {
		if (isDirectory()) {
			RepositoryFolder folder = (RepositoryFolder)getDocument();
			try {
				RepositoryDocument[] documents = folder.getDocuments();
				File[] files = new File[documents.length];
				for (int i = 0; i < files.length; i++) {
					// Each child gets its handler from its own document rather than from this
					// file.
					files[i] = new SimpleRepoFile(documents[i]);
				}
				return files;
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		else
			return null;
	}

	@Override
	public File getParentFile() {
		RepositoryDocument document = getDocument();
		if(document != null) {
			try {
				// For an existing document the repository's own parent link is used, and the root
				// folder, having no parent, yields null.
				RepositoryFolder parentDocument = document.getParentDocument();
				return parentDocument == null ? null : new SimpleRepoFile(parentDocument);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		else if(!isRoot()) {
			String repositoryPath = getRepositoryPath();
			// Without a document the parent is found from the text by cutting at the last slash:
			// '/a/b' gives '/a', and '/a' gives '', which isRoot treats as the root.
			return new SimpleRepoFile(getHandler(), repositoryPath.substring(0, repositoryPath.lastIndexOf('/')));
		}
		return null;
	}

	@Override
	public long lastModified() {
		RepositoryDocument document = getDocument();
		// A missing document reports 0, the same value File uses for absent files.
		return document == null ? 0 : document.getModificationDate().getTime();
	}

	@Override
	public long length() {
		RepositoryDocument document = getDocument();
		return document == null ? 0 : document.getSize();
	}

	@Override
	public boolean renameTo(File dest) {
		String parent = dest.getParent();
		// Renames only in place: dest must have the same parent path string, and only its name is
		// applied to the document, so a move to another folder returns false.
		if(getParent().equals(parent)) {
			try {
				RepositoryDocument document = getDocument();
				if(document == null)
					return false;

				document.setName(dest.getName());
				return true;
			}
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean setLastModified(long time) {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

}
