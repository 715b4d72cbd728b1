/*
 * Presents an archive document (jar/zip, tar, or a single gzip-compressed file) as an in-memory
 * repository tree and can write the tree back into that same document. The constructor picks an
 * IOStrategy from the archive name and unzips every entry into the unzipped map. From then on the
 * repository callbacks keep that map in step with documents that are added, written, removed or
 * renamed, and answer child lookups from its keys. The map is only written back to the archive on
 * save, on the repack activity, or on session close when saving on close is on. The modified flag
 * tracks whether the map changed after loading.
 */
package com.ixnovia.repository.impl.memory.jar;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.editors.BooleanObjectEditor;
import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionListener;
import com.ixnovia.repository.impl.memory.DefaultIOFactory;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

public class JarIOFactory extends DefaultIOFactory {

	/**
	 * Archive source and destination: it is read once in the constructor and its output stream is
	 * overwritten by every zip call.
	 */
	private RepositoryDocument archiveDoc;

	/**
	 * Keys are absolute paths starting with "/", with folder keys ending in "/"; values are byte
	 * contents, empty for folders. Insertion order is kept, so zip writes entries in load order,
	 * followed by any added later.
	 */
	Map unzipped = new LinkedHashMap();

	/**
	 * Shared by save, closing and RepackActivity, so all three write the same format that was
	 * read.
	 */
	final IOStrategy ioStrategy;

	private boolean modified;

	/**
	 * Stays false while the constructor unzips, so loading the archive does not count as a
	 * modification.
	 */
	private boolean initDone;

	public JarIOFactory(RepositoryHandler session, ListenerConfigurator config)
	        throws IOException {
		super(session, config);
		if (config instanceof JarIOFactoryConfiguration) {
			JarIOFactoryConfiguration jconf = (JarIOFactoryConfiguration) config;
			archiveDoc = jconf.getJar();
			if (archiveDoc == null) {
				throw new IOException("archiveDoc document " + jconf.getJarPath()
				        + " not found");
			}
			// Only the suffix decides the format: "x.tar" is tar, "x.tar.gz" ends in ".gz" and is
			// read as one gzip entry named "/x.tar", and any other name is read as a jar/zip.
			if (archiveDoc.getName().endsWith(".tar"))
				ioStrategy = new TarStrategy();
			else if (archiveDoc.getName().endsWith(".gz"))
				ioStrategy = new GZIPStrategy();
			else
				ioStrategy = new JarStrategy();

			ioStrategy.unzip();
			initDone = true;
		} else
			throw new IllegalArgumentException(
			        "Invalid IOFactory configuration: "
			                + JarIOFactoryConfiguration.class.getName()
			                + " expected");
	}

	private void markModified() {
		if (initDone)
			modified = true;
	}

	/**
	 * Buffers the whole entry stream into memory before storing it. It also registers the entry's
	 * ancestor folders so that they can be listed and looked up.
	 */
	private void addEntry(String path, InputStream entryIs) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Streams.openCopy(entryIs, bos);
		putParentFolder(path);
		unzipped.put(path, bos.toByteArray());
		markModified();
	}

	// registers every ancestor folder of the path as an empty folder entry
	private void putParentFolder(String path) {
		// Paths always start with "/", so a '/' at index 0 means the parent is the root, where the
		// recursion stops; for "/a/b/c" this adds "/a/b/" and then "/a/".
		int pos = path.lastIndexOf('/');
		if (pos == 0)
			return;
		String parentPath = path.substring(0, pos);
		unzipped.put(parentPath + "/", new byte[0]);
		putParentFolder(parentPath);
	}

	public void closing(RepositoryHandler session) {
		// With saving on close switched off, this returns before the try, so neither the archive
		// nor super.closing is touched here.
		if (!((JarIOFactoryConfiguration) config).getSaveWhenClosed())
			return;
		try {
			ioStrategy.zip();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs even when zip fails, before the wrapped RuntimeException propagates.
			super.closing(session);
		}
	}

	/**
	 * Activity that flips the shared configuration's save-on-close flag; it belongs to the outer
	 * factory because it reads that factory's config.
	 */
	public class SaveWhenCloseSwitcher implements ExecutableActivity {

		public InputStream getInputTemplate(Active target)
		        throws ExecutableActivityException, MarshallingException {
			return null;
		}

		public InputStream execute(Active target, InputStream input)
		        throws ExecutableActivityException, MarshallingException {
			boolean currentState = ((JarIOFactoryConfiguration) config)
			        .getSaveWhenClosed();
			((JarIOFactoryConfiguration) config)
			        .setSaveWhenClosed(!currentState);
			// Always reports success, because flipping the flag cannot fail.
			return BooleanObjectEditor.getTrueResultStream();
		}

		public boolean requiresInput(Active target) {
			return false;
		}

		public boolean producesOutput(Active target) {
			return true;
		}

		public boolean requiresMarshalling() {
			return true;
		}

		public ActivityTool getActivityTool(Component parentComponent,
		        ActivityEditor activityEditor) {
			return null;
		}

		public String getName() {
			// The label names the action a run would perform, so it is the opposite of the current
			// state.
			boolean save = ((JarIOFactoryConfiguration) config)
			        .getSaveWhenClosed();
			if (save)
				return "Do not save archiveDoc when closed";
			return "Save archiveDoc when closed";
		}

		public String getDescription() {
			return "Suspends or resumes saving the archiveDoc content when the session is being closed.";
		}

		public String getId() {
			return getClass().getName();
		}

	}

	public void save() throws IOException {
		ioStrategy.zip();
	}

	public ExecutableActivity[] getActivities() {
		// The configuration object is itself offered as an activity next to repack and the
		// save-on-close switch.
		return new ExecutableActivity[] { config, new RepackActivity(this),
		        new SaveWhenCloseSwitcher(), };
	}

	/**
	 * Folder documents are looked up under their slashed key; a path with no entry yields null
	 * from the map.
	 */
	protected byte[] initBuffer(RepositoryDocument doc) {
		String path = doc.getPath();
		if (doc instanceof RepositoryFolder && !doc.getPath().endsWith("/"))
			path += "/";
		return (byte[]) unzipped.get(path);
	}

	public void documentAdded(RepositoryDocument doc) {
		super.documentAdded(doc);
		String path = doc.getPath();
		if (doc instanceof RepositoryFolder && !doc.getPath().endsWith("/"))
			path += "/";
		// Existing content is kept for paths already loaded from the archive; only new paths get
		// an empty buffer and mark the map modified.
		if (!unzipped.containsKey(path)) {
			unzipped.put(path, new byte[0]);
			markModified();
		}
	}

	protected void putBuffer(RepositoryDocument doc, byte[] content) {
		String path = doc.getPath();
		if (doc instanceof RepositoryFolder && !doc.getPath().endsWith("/"))
			path += "/";
		// The map is updated before the superclass buffer, so the next zip includes this content.
		unzipped.put(path, content);
		super.putBuffer(doc, content);
		markModified();
	}

	protected void removeBuffer(RepositoryDocument doc) {
		String path = doc.getPath();
		if (doc instanceof RepositoryFolder && !doc.getPath().endsWith("/"))
			path += "/";
		unzipped.remove(path);
		super.removeBuffer(doc);
		markModified();
	}

	public RepositoryDocument onGetChild(RepositoryFolder parent,
	        String childName, RepositoryDocument doc) {
		String path = parent.getPath();
		if (!path.endsWith("/"))
			path += "/";
		path += childName;
		if (doc == null) {
			try {
				// A plain key means a file and a slashed key means a folder; if neither exists,
				// doc stays null and the superclass decides.
				if (unzipped.containsKey(path))
					doc = parent.createDocument(childName);
				else if (unzipped.containsKey(path + "/")
				        || ("/META-INF".equals(path) && unzipped
				                .containsKey("/META-INF/")))
					doc = parent.createFolder(childName);
			} catch (InvalidDocumentNameException e) {
				// Names the repository rejects are skipped with a warning instead of failing the
				// lookup.
				Log.warn("Document " + e.getDocumentName() + " ignored.");
				return null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return super.onGetChild(parent, childName, doc);
	}

	public String onSetName(RepositoryDocument doc, String name) {
		try {
			String path = doc.getPath();
			if (doc instanceof RepositoryFolder && !doc.getPath().endsWith("/"))
				path += "/";
			JarIOFactoryConfiguration jconf = (JarIOFactoryConfiguration) config;
			// When the filter rejects the old path, the map is left as it is and the name is
			// returned without calling the superclass; the finally block still marks the map
			// modified.
			if (!jconf.getFilter().isAccepted(session, path))
				return name;

			String newPath = RepositoryUtils.concatPaths(doc
			        .getParentDocument().getPath(), name);
			if (doc instanceof RepositoryFolder) {
				String oldPath = doc.getPath();
				// Every key with the old folder path as prefix is moved under the new path. For
				// example, "/x/f" becomes "/y/f" when "/x" is renamed to "/y". The prefix test
				// uses the slashed folder key, so sibling names such as "/xy/..." are not moved.
				Iterator iter = unzipped.entrySet().iterator();
				Map newItems = new HashMap();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = entry.getKey().toString();
					if (key.startsWith(path)) {
						String tail = key.substring(oldPath.length());
						String newKey = RepositoryUtils.concatPaths(newPath,
						        tail);
						newItems.put(newKey, entry.getValue());
						iter.remove();
					}
				}
				unzipped.putAll(newItems);
			} else {
				// A document keeps its bytes under the new path; a missing old key stores null
				// under the new path.
				Object prev = unzipped.remove(path);
				if (doc instanceof RepositoryFolder
				        && !doc.getPath().endsWith("/"))
					path += "/";
				unzipped.put(newPath, prev);
			}
			// Runs after the map has been rewritten, so the superclass rename sees keys that
			// already use the new path.
			return super.onSetName(doc, name);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on every exit, including the filtered early return.
			markModified();
		}
	}

	public Map onGetChildren(RepositoryFolder parent, Map docs) {
		String parentPath = parent.getPath();
		if (!parentPath.endsWith("/"))
			parentPath += "/";
		try {
			// Iterates over a copy because the getDocument calls below can reach documentAdded,
			// which may add keys to unzipped during the loop.
			Set jarDocs = new LinkedHashSet(unzipped.keySet());

			for (Iterator iterator = jarDocs.iterator(); iterator.hasNext();) {
				String jarDocPath = (String) iterator.next();
				if (jarDocPath.startsWith(parentPath)) {
					String rest = jarDocPath.substring(parentPath.length());
					int i = rest.indexOf("/");
					// Only direct children qualify: under parent "/a/", key "/a/b" gives "b", and
					// "/a/c/" gives "c" (slash at the last index); "/a/c/d" has its slash at index
					// 1 of "c/d" and is skipped as a grandchild.
					if (i < 0 || i == rest.length() - 1) {
						String childName = i < 0 ? rest : rest.substring(0, i);
						// An empty childName comes from the parent's own slashed key, and names
						// already in docs are not looked up again.
						if (childName.length() > 0
						        && !docs.containsKey(childName)) {
							RepositoryDocument doc = parent
							        .getDocument(childName);
							if (doc != null)
								docs.put(childName, doc);
						}
					}
				}
			}
			return super.onGetChildren(parent, docs);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Format-specific transfer between archiveDoc and the unzipped map: unzip fills the map, zip
	 * replaces the archive content with the map.
	 */
	interface IOStrategy {
		void unzip() throws IOException;

		void zip() throws IOException;
	}

	class GZIPStrategy implements IOStrategy {

		public void unzip() throws IOException {
			GZIPInputStream jis = new GZIPInputStream(archiveDoc
					.getInputStream());
			final String name = archiveDoc.getName();
			// Drops the last extension to name the single entry: "notes.txt.gz" becomes
			// "/notes.txt". The parent of such a path is the root, so no folder key is added.
			String stripped = name.substring(0,name.lastIndexOf('.'));
			addEntry("/" + stripped, jis);
		}

		public void zip() throws IOException {
			try {
				// A gzip stream holds one unnamed payload, so more than one map entry is refused;
				// an empty map writes an empty payload.
				if (unzipped.size()>1)
					throw new IllegalStateException("GZIP can contain at most 1 document");
				
				GZIPOutputStream jos = new GZIPOutputStream(archiveDoc
						.getOutputStream());

				byte[] content;
				if (!unzipped.isEmpty()) {
					content = (byte[]) unzipped.values().iterator().next();
				} else {
					content = new byte[0];
				}
				
				Streams.openCopy(new ByteArrayInputStream(content), jos);
				// Closing writes the gzip trailer; without it the archive would be incomplete.
				jos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}
	class TarStrategy implements IOStrategy {

		public void unzip() throws IOException {
			TarInputStream tis = new TarInputStream(archiveDoc.getInputStream());
			TarEntry entry = tis.getNextEntry();
			while (entry != null) {
				addEntry("/" + entry.getName(), tis);
				entry = tis.getNextEntry();
			}
		}

		public void zip() {
			try {
				TarOutputStream tos = new TarOutputStream(archiveDoc
						.getOutputStream());
				flushTar(tos);
				tos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private void flushTar(TarOutputStream tos) throws IOException {
			JarIOFactoryConfiguration jconf = (JarIOFactoryConfiguration) config;
			for (Iterator iterator = unzipped.entrySet().iterator(); iterator
			        .hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Strips the leading "/" because archive entry names are relative; the filter is
				// still asked with the slashed repository path.
				String name = entry.getKey().toString().substring(1);

				if (!jconf.getFilter().isAccepted(session, "/" + name))
					continue;

				TarEntry tentry = new TarEntry(name);
				byte[] content = (byte[]) entry.getValue();
				// The tar header carries the size before the data, so the size must be set before
				// putNextEntry.
				tentry.setSize(content.length);
				tos.putNextEntry(tentry);
				Streams.openCopy(new ByteArrayInputStream(content), tos);
				tos.closeEntry();
			}
		}
	}

	class JarStrategy implements IOStrategy {

		private Manifest manifest;

		public void unzip() throws IOException {
			JarInputStream jis = new JarInputStream(archiveDoc
			        .getInputStream());
			// JarInputStream returns the manifest separately; it is kept (or replaced by an empty
			// one) so zip can write it back through the JarOutputStream constructor.
			Manifest man = jis.getManifest();
			manifest = man != null ? man : new Manifest();
			JarEntry entry = jis.getNextJarEntry();
			boolean metaPresent = false;
			while (entry != null) {
				addEntry("/" + entry.getName(), jis);
				if (!metaPresent && entry.getName().startsWith("META-INF/"))
					metaPresent = true;
				entry = jis.getNextJarEntry();
			}
			// Makes sure META-INF shows up as a folder whenever any entry lives under it.
			if (metaPresent && !unzipped.containsKey("/META-INF/"))
				unzipped.put("/META-INF/", new byte[0]);
		}

		public void zip() {
			try {
				OutputStream out = archiveDoc
						.getOutputStream();
				JarOutputStream jos = new JarOutputStream(out, manifest);
				flushJar(jos);
				out.flush();
				jos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private void flushJar(JarOutputStream jos) throws IOException {
			JarIOFactoryConfiguration jconf = (JarIOFactoryConfiguration) config;
			for (Iterator iterator = unzipped.entrySet().iterator(); iterator
			        .hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String name = entry.getKey().toString().substring(1);

				if (!jconf.getFilter().isAccepted(session, "/" + name))
					continue;

				// Folder keys keep their trailing "/", so they are written as directory entries of
				// size 0.
				ZipEntry zentry = new ZipEntry(name);
				byte[] content = (byte[]) entry.getValue();
				zentry.setSize(content.length);
				jos.putNextEntry(zentry);
				Streams.openCopy(new ByteArrayInputStream(content), jos);
				jos.closeEntry();
			}
		}
	}

	/**
	 * Returns the listener registered under "jar" for the session, or null when there is none or
	 * it is of another type.
	 */
	public static JarIOFactory get(RepositoryHandler session) {
		RepositorySessionListener list = session.getRepositoryListener("jar");
		if (!(list instanceof JarIOFactory))
			return null;
		return (JarIOFactory) list;
	}

	public void setSaveWhenClosed(boolean flag) {
		((JarIOFactoryConfiguration) config).setSaveWhenClosed(flag);
	}

	public boolean getSaveWhenClosed() {
		return ((JarIOFactoryConfiguration) config).getSaveWhenClosed();
	}

	/**
	 * True only after a map change made after loading; saving does not reset it.
	 */
	public boolean wasModified() {
		return modified;
	}
}
