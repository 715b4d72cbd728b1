/*
 * Presents a remote SFTP path as a document or folder of the bridged repository. Each bridge holds
 * the listing entry for its own path and a reference to its parent folder. Remote paths are built
 * by walking up through the parents, and the root maps to the connection's remote root. Children
 * are cached by filename, filled by getDocument, getDocuments and the creation callbacks, and
 * pruned on each full listing. Writes are buffered in memory and uploaded on close, after which
 * the entry is reloaded so that size and modification time reflect the server.
 */
package com.ixnovia.repository.impl.ssh;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.bridge.DocumentBridge;
import com.ixnovia.repository.impl.bridge.DocumentBridgeFactory;
import com.ixnovia.repository.impl.bridge.DocumentFactory;
import com.ixnovia.repository.util.RepositoryUtils;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

public class SSHBridge implements DocumentBridge {
	
	private static final Logger logger = Logger.getLogger(SSHBridge.class.getName());

	private final BridgedRepositoryFolder parent;

	private final SSHConnection connection;

	private final ChannelSftp channel;

	/**
	 * Cache from filename to child document, kept in insertion order, which is the order
	 * getDocuments returns.
	 */
	private final Map docs = new LinkedHashMap();

	private final DocumentFactory documentFactory;

	private final RepositoryDocument thisDoc;

	/**
	 * Not final because rename and write-back replace it with a freshly listed entry.
	 */
	private ChannelSftp.LsEntry entry;

	/**
	 * Root constructor: with no parent, its entry is the "." item of a listing of the remote root,
	 * and a failed listing raises CannotLoadEntryTrauma.
	 */
	SSHBridge(BridgedRepositoryHandler session, DocumentFactory documentFactory, RepositoryDocument doc) 
	throws CannotLoadEntryTrauma {
		this.connection = (SSHConnection) session.getSessionSpecificData();
		this.channel = this.connection.getChannel();
		this.parent = null;
		this.documentFactory = documentFactory;
		this.thisDoc = doc;
		this.entry = loadRootEntry();
	}

	SSHBridge(BridgedRepositoryHandler session, BridgedRepositoryFolder parent, 
			DocumentFactory documentFactory, RepositoryDocument doc, ChannelSftp.LsEntry entry) 
	throws CannotLoadEntryTrauma {
		this.connection = (SSHConnection) session.getSessionSpecificData();
		this.channel = connection.getChannel();
		this.parent = parent;
		this.documentFactory = documentFactory;
		this.thisDoc = doc;
		this.entry = entry;
	}

	/**
	 * The root re-lists its remote root to find "."; a child asks its parent's bridge, which must
	 * be an SSHBridge, for the entry named myName.
	 */
	private void reloadEntry(String myName) throws CannotLoadEntryTrauma {
		try {
			if(this.parent == null) {
				this.entry = findChildEntry(this.channel.ls(connection.getRemoteRoot()), ".");
			} else {
				this.entry = ((SSHBridge)this.parent.getBridge()).findChildEntry(myName);
			}
		} catch(SftpException e) {
			throw new CannotLoadEntryTrauma(e);
		}
	}

	private LsEntry loadRootEntry() throws CannotLoadEntryTrauma {
		try {
			return findChildEntry(this.channel.ls(connection.getRemoteRoot()), ".");
		} catch(SftpException e) {
			throw new CannotLoadEntryTrauma(e);
		}
	}

	private String constructChildPath(String name) {
		return RepositoryUtils.concatPaths(getRemotePath(), name);
	}

	/**
	 * The root's "." entry is reported as an empty name.
	 */
	public String getName() {
		if(".".equals(this.entry.getFilename())) {
			return "";
		}
		return this.entry.getFilename();
	}

	/**
	 * After the rename the entry must be reloaded, because getRemotePath derives this bridge's
	 * path from the entry's filename and would still point at the old name. The root cannot be
	 * renamed and throws IllegalArgumentException.
	 */
	public void setName(String name) throws IOException {
		String oldPath = getRemotePath();
		if(this.parent != null) {
			String newPath = RepositoryUtils.concatPaths(((SSHBridge)this.parent.getBridge()).getRemotePath(), name);
			try {
				this.channel.rename(oldPath, newPath);
				reloadEntry(name);
			} catch(SftpException e) {
				throw createIOException(e);
			}
		} else {
			throw new IllegalArgumentException("Cannot rename the root folder");
		}
	}

	/**
	 * Built recursively: root R, folder docs and file a.txt give concatPaths(concatPaths(R,
	 * "docs"), "a.txt"), so every ancestor's current name takes part.
	 */
	private String getRemotePath() {
		if(this.parent != null) {
			return RepositoryUtils.concatPaths(((SSHBridge)this.parent.getBridge()).getRemotePath(), getName());
		} else {
			return this.connection.getRemoteRoot();
		}
	}

	public Date getModificationDate() {
		int mtime = this.entry.getAttrs().getMTime();
		// The cast to long comes before the multiplication, so that an mtime such as 2,000,000,000
		// seconds becomes 2,000,000,000,000 ms instead of overflowing int.
		return new Date((long)mtime * 1000L);
	}

	public InputStream getInputStream() throws IOException {
		try {
			return this.channel.get(getRemotePath());
		} catch(SftpException e) {
			throw createIOException(e);
		}
	}

	/**
	 * Keeps the SFTP message and attaches the original exception as the cause.
	 */
	private IOException createIOException(SftpException e) {
		IOException io = new IOException(e.getMessage());
		io.initCause(e);
		return io;
	}

	/**
	 * Nothing is sent to the server until the returned stream is closed.
	 */
	public OutputStream getOutputStream(boolean append) {
		return new OS(append);
	}

	/**
	 * The document is created on the server by uploading zero bytes to the child path; its listing
	 * entry is returned as the creation data, or null if it cannot be found.
	 */
	public Object beforeDocumentCreated(String childName) throws IOException {
		try {
			channel.put(new ByteArrayInputStream(new byte[0]), constructChildPath(childName));
			return findChildEntry(childName);
		} catch(SftpException e) {
			throw createIOException(e);
		}
	}

	/**
	 * Caching the new child means getDocument and getDocuments return this same instance instead
	 * of building another.
	 */
	public void afterDocumentCreated(String childName, RepositoryDocument childDoc, Object specificData) throws IOException {
		this.docs.put(childName, childDoc);
	}

	public Object beforeFolderCreated(String childName) throws IOException {
		try {
			this.channel.mkdir(constructChildPath(childName));
			return findChildEntry(childName);
		} catch(SftpException e) {
			throw createIOException(e);
		}
	}

	public void afterFolderCreated(String childName, RepositoryFolder childDoc, Object specificData) throws IOException {
		this.docs.put(childName, childDoc);
	}

	/**
	 * Dot entries are skipped. Cached children are reused as they are, and new ones are built by
	 * the factory with this bridge's document cast to RepositoryFolder as the parent. An entry the
	 * factory cannot load is logged and left out, and names no longer on the server are then
	 * dropped from the cache.
	 */
	public RepositoryDocument[] getDocuments() throws IOException {
		try {
			Vector lsEntries = this.channel.ls(getRemotePath());
			Set currentNames = new HashSet();
			for(int i = 0; i < lsEntries.size(); i++) {
				LsEntry lsEntry = (LsEntry)lsEntries.elementAt(i);
				if(".".equals(lsEntry.getFilename()) || "..".equals(lsEntry.getFilename())) {
					continue;
				}
				RepositoryDocument childDoc = (RepositoryDocument)this.docs.get(lsEntry.getFilename());
				if(childDoc == null) {
					boolean isFolder = lsEntry.getAttrs().isDir();
					try {
						if(isFolder) {
							childDoc = this.documentFactory.createFolderInstance((RepositoryFolder)thisDoc, lsEntry.getFilename(), lsEntry);
						} else {
							childDoc = this.documentFactory.createDocumentInstance((RepositoryFolder)thisDoc, lsEntry.getFilename(), lsEntry);
						}
					} catch(CannotLoadEntryTrauma e) {
						logger.info("Problem with file " + lsEntry.getLongname());
						logger.info (e.getMessage());
						continue;
					}
				}
				this.docs.put(lsEntry.getFilename(), childDoc);
				currentNames.add(lsEntry.getFilename());
			}
			// remove obsolete documents
			this.docs.keySet().retainAll(currentNames);
			// return array
			return (RepositoryDocument[])this.docs.values().toArray(new RepositoryDocument[this.docs.values().size()]);
		} catch(SftpException e) {
			throw createIOException(e);
		}
	}

	/**
	 * The document must be a BridgedDocument whose bridge is an SSHBridge; folders go through
	 * rmdir and files through rm, and the first cache mapping to that document is then removed.
	 */
	public void deleteDocument(RepositoryDocument doc) throws IOException {
		try {
			String remotePath = ((SSHBridge)((BridgedDocument)doc).getBridge()).getRemotePath();
			if(doc instanceof RepositoryFolder) {
				this.channel.rmdir(remotePath);
			} else {
				this.channel.rm(remotePath);
			}
			this.docs.values().remove(doc);
		} catch(SftpException e) {
			throw createIOException(e);
		}
	}

	/**
	 * The cache is checked first, so a name cached earlier is returned without asking the server.
	 * Otherwise the directory is listed and null is returned when the name is absent.
	 */
	public RepositoryDocument getDocument(String childName) throws IOException {
		RepositoryDocument child = (RepositoryDocument)this.docs.get(childName);
		if(child != null) {
			return child;
		}
		LsEntry lsEntry = findChildEntry(childName);
		if(lsEntry == null) {
			return null;
		}
		boolean isFolder = lsEntry.getAttrs().isDir();
		if(isFolder) {
			child = this.documentFactory.createFolderInstance((RepositoryFolder)thisDoc, lsEntry.getFilename(), lsEntry);
		} else {
			child = this.documentFactory.createDocumentInstance((RepositoryFolder)thisDoc, lsEntry.getFilename(), lsEntry);
		}
		this.docs.put(childName, child);
		return child;
	}

	/**
	 * A failed listing is reported as null, so callers cannot tell it apart from a missing name.
	 */
	private LsEntry findChildEntry(String childName) {
		Vector lsEntries = null;
		try {
			lsEntries = this.channel.ls(getRemotePath());
		} catch(SftpException e) {
			return null;
		}
		return findChildEntry(lsEntries, childName);
	}

	/**
	 * Linear scan with an exact, case-sensitive match on filename.
	 */
	private LsEntry findChildEntry(Vector entries, String childName) {
		for(int i = 0; i < entries.size(); i++) {
			LsEntry lsEntry = (LsEntry)entries.elementAt(i);
			if(lsEntry.getFilename().equals(childName)) {
				return lsEntry;
			}
		}
		return null;
	}

	/**
	 * Read from the cached entry, so the value only changes after a reload.
	 */
	public long getSize() {
		return this.entry.getAttrs().getSize();
	}

	/**
	 * Annotations are not supported: no annotation, no annotation document and no namespaces.
	 */
	public Object getAnnotation(String namespace) {
		return null;
	}

	public RepositoryDocument getAnnotationDocument(String namespace, boolean create) {
		return null;
	}

	public String[] getNamespaces() {
		return new String[0];
	}

	/**
	 * Collects all written bytes; close uploads the whole buffer in APPEND or OVERWRITE mode and
	 * then reloads the entry so that size and modification time are refreshed.
	 */
	private class OS extends ByteArrayOutputStream {
		final boolean append;

		public OS(boolean append) {
			this.append = append;
		}

		public void close() throws IOException {
			super.close();
			try {
				SSHBridge.this.channel.put(new ByteArrayInputStream(toByteArray()), SSHBridge.this.getRemotePath(),
						this.append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
				SSHBridge.this.reloadEntry(SSHBridge.this.getName());
			} catch(SftpException e) {
				throw SSHBridge.this.createIOException(e);
			}
		}
	}

	/**
	 * Carries the SFTP message and keeps the SftpException as its cause.
	 */
	public static class CannotLoadEntryTrauma extends DocumentBridgeFactory.CannotCreateBridgeTrauma {
		public CannotLoadEntryTrauma(SftpException e) {
			super(e.getMessage());
			initCause(e);
		}
	}

}
