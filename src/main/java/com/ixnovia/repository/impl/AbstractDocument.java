/*
 * Implements the shared behaviour of a repository document: its name, its slash-separated path,
 * activity checks, and annotations stored as sibling documents. The name and path are worked out
 * lazily, and the full path is cached in the document's configuration. Public operations call
 * checkActivity, whose guard is picked by privileged mode and by whether the document lies in the
 * security area. Annotations are UTF-8 marshalled objects kept under the parent's ".annotations"
 * folder, or under ".annotations.root" for the root. Renaming validates the name, lets handler
 * listeners rewrite it, renames the annotation documents, and then rewrites the cached path.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.NoDataException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.NotMarshalledAnnotationException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentAdministrator;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.impl.encrypt.EncryptionFilterFactory;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecuritySubjectActivity;
import com.ixnovia.security.impl.SecuritySubjectImpl;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.CallStack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDocument extends SecuritySubjectImpl implements
		RepositoryDocument {

	static final long serialVersionUID = 1001L;

	/**
	 * Cached name, filled on first getName from getNameInternal and replaced by setNameInternal on
	 * rename.
	 */
	protected String name;

	/**
	 * filter manager for filtering all the input/output channels for documents
	 */
	protected final transient FilterManager fm = new FilterManagerImpl(this,
			new FilterFactory[] { new StreamMonitorFilterFactory(),
					new EncryptionFilterFactory() });

	protected AbstractDocument() {

	}

	/**
	 * The lazy configuration is bound to this document before adjustFilters reads the path through
	 * getPathInternal.
	 */
	protected AbstractDocument(RepositoryHandler session,
			LazyConfiguration config) throws NoSuchActivityException,
			StateMachineException {
		super(session, config);
		config.setDocument(this);
		adjustFilters();

	}

	protected AbstractDocument(RepositoryHandler session,
			RepositoryDocumentConfiguration config)
			throws NoSuchActivityException, StateMachineException {
		super(session, config);
		adjustFilters();
	}

	/**
	 * Only the document whose path is exactly "/.security/defaultRole" gets the role-validation
	 * factory, inserted at index 0 so it comes before the stream monitor and encryption factories.
	 * An IOException from path resolution is rethrown unchecked.
	 */
	void adjustFilters() {
		try {
			if (getPathInternal().equals("/.security/defaultRole")) {
				fm
						.insertFactory(0, new DefaultFilterFactory(
								DefaultInputFilter.class,
								SystemRoleValidationOutputFilter.class,
								"System default role validator", null));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Does nothing unless the administrator forces security. Otherwise the guard from
	 * getActivityGuard decides, and a denial throws the repository SecurityException naming the
	 * activity.
	 */
	protected final void checkActivity(Activity act) {
		if (!getRepositoryHandler().getRepositoryAdministrator()
				.isSecurityForced())
			return;
		if (!getActivityGuard().allowed(act)) {
			throw new com.ixnovia.security.SecurityException("activity '" + act.getName()
					+ "' is prohibited.");
		}
	}

	/**
	 * Any Throwable from link resolution, errors included, is rethrown wrapped in a
	 * RuntimeException.
	 */
	public DocumentLink resolveAsLink() {
		try {
			return RepositoryUtils.resolveLink(this);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

	}

	public DocumentLink createDocumentLink() {
		return (DocumentLink) createLink();
	}

	public RepositoryDocumentAdministrator getDocumentAdministrator() {
		return (RepositoryDocumentAdministrator) getAdministrator();
	}

	/**
	 * returns the filter manager registered with this document.
	 * 
	 * @return the filter manager registered with this document.
	 */
	public FilterManager getFilterManager() {
		// Handing out the filter manager requires ADMINISTRATE, because callers can reorder or
		// replace the filters on this document's streams.
		checkActivity(SecuritySubjectActivity.ADMINISTRATE);
		return fm;
	}

	public void copyContent(RepositoryDocument document, boolean annotations)
			throws IOException, IllegalArgumentException {
		// Requires WRITE on this document, then delegates to RepositoryUtils.replace with the
		// given document and this one.
		checkActivity(RepositoryDocumentActivity.WRITE);
		RepositoryUtils.replace(document, this);
	}

	public String getPath() {
		checkActivity(RepositoryDocumentActivity.GET_NAME);
		// Runtime exceptions pass through unchanged; checked ones from path resolution are
		// wrapped.
		try {
			return getPathInternal();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the prospective full path and asks the handler filter to accept it. A slash is added
	 * only when the parent path lacks one, so parent "/docs" with "a.txt" gives "/docs/a.txt", and
	 * parent "/" gives "/a.txt". Validation is skipped when the handler has no filter or the
	 * document has no parent.
	 */
	protected void checkName(String name) throws IOException {
		RepositoryHandler session = getRepositoryHandler();
		if (session.getFilter() == null) {
			return;
		}
		RepositoryFolder p = getParentDocument();
		if (p == null) {
			return;
		}
		String path = p.getPath();
		if (!path.endsWith("/"))
			path = path + '/';
		path = path + name;
		if (!session.getFilter().isAccepted(session, path)) {
			throw new InvalidDocumentNameException(path);
		}
	}

	/**
	 * Order matters here. The SET_NAME check and name validation run on the requested name.
	 * Listeners may then return a different name, and that final name is applied first to the
	 * annotation documents and then to this document.
	 */
	public void setName(String name) throws IOException {
		checkActivity(RepositoryDocumentActivity.SET_NAME);
		checkName(name);
		name = ((AbstractRepositoryHandler) getRepositoryHandler())
				.fireOnSetName(this, name);
		adjustAnnotDocsNames(name);
		setNameInternal(name);
	}

	/**
	 * Only the last path segment is replaced: "/docs/a.txt" renamed to "b.txt" becomes
	 * "/docs/b.txt". With no cached path, only the name field changes and the path is derived
	 * later.
	 */
	protected void setNameInternal(String newName) throws IOException {
		RepositoryDocumentConfiguration c = (RepositoryDocumentConfiguration) config;
		String path = c.getFullPath();
		if (path != null)
			c.setFullPath(path.substring(0, path.lastIndexOf('/') + 1) + newName);
		this.name = newName;
	}

	/**
	 * Annotation paths end in the document's name, so the default-namespace annotation document
	 * and each namespaced one are renamed to match.
	 */
	protected void adjustAnnotDocsNames(String name) throws IOException {
		RepositoryDocument annot = getAnnotationDocument(false);
		if (annot != null) {
			annot.setName(name);
		}
		String[] nss = getNamespaces();
		for (int i = 0; i < nss.length; i++) {
			String ns = nss[i];
			annot = getAnnotationDocument(ns, false);
			if (annot != null)
				annot.setName(name);
		}
	}

	public String getURL() {
		checkActivity(RepositoryDocumentActivity.GET_NAME);
		// The handler's base URL string has the absolute path appended directly, with no separator
		// added.
		return getRepositoryHandler().getBaseURL() + getPath();
	}

	protected abstract String getNameInternal();

	/**
	 * After the first call the cached value is returned, so later renames reach it only through
	 * setNameInternal.
	 */
	public String getName() {
		checkActivity(RepositoryDocumentActivity.GET_NAME);
		if (name == null)
			name = getNameInternal();
		return name;
	}

	/**
	 * Marks an active getActivities call on this document. Nested calls made from listener
	 * callbacks get the plain inherited set instead of firing listeners again.
	 */
	CallStack getActivitiesStack = CallStack.newInstance();

	/**
	 * On the outermost call, handler listeners may replace or extend the inherited activity set.
	 * The stack entry is left in finally, so a failing listener cannot leave it marked.
	 */
	public Set getActivities() {
		Set acts = super.getActivities();
		if (getActivitiesStack.isEmpty()) {
			getActivitiesStack.enter(null);
			try {
				return ((AbstractRepositoryHandler) getRepositoryHandler())
						.fireOnGetActivities(this, acts);
			} finally {
				getActivitiesStack.leave();
			}
		} else
			return acts;
	}

	/**
	 * Linear search by id over the listener-adjusted set; throws NoSuchActivityException when no
	 * id matches.
	 */
	public Activity getActivity(String id) throws NoSuchActivityException {
		Set acts = getActivities();
		for (Iterator iterator = acts.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();
			if (activity.getId().equals(id))
				return activity;
		}
		throw new NoSuchActivityException(id);
	}

	/**
	 * Same lookup as getActivity, but reports absence as false.
	 */
	public boolean hasActivity(String id) {
		Set acts = getActivities();
		for (Iterator iterator = acts.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();
			if (activity.getId().equals(id))
				return true;
		}
		return false;
	}

	/**
	 * Returns the cached full path when present. Otherwise it walks up the parents, prepending
	 * each name. AbstractDocument parents are read through getNameInternal, which avoids their
	 * GET_NAME check. For example, "a.txt" under "docs" under a parent named "" yields
	 * "/docs/a.txt". A missing leading slash is added, and the result is cached in the
	 * configuration.
	 */
	protected String getPathInternal() throws IOException {
		String path = ((RepositoryDocumentConfiguration) config).getFullPath();
		if (path != null)
			return path;

		path = getNameInternal();
		RepositoryFolder parent = getParentDocument();
		while (parent != null) {
			if (parent instanceof AbstractDocument) {
				path = ((AbstractDocument) parent).getNameInternal() + "/"
						+ path;
			} else {
				path = parent.getName() + "/" + path;
			}
			parent = parent.getParentDocument();
		}

		if ("".equals(path) || path.charAt(0) != '/') {
			path = '/' + path;
		}
		((RepositoryDocumentConfiguration) config).setFullPath(path);
		return path;
	}

	/**
	 *
	 * @return the id
	 */
	public Object getId() {
		// The configuration id, combined with the handler, defines equality and hashing.
		return ((RepositoryDocumentConfiguration) config).getId();
	}

	public void accept(RepositoryVisitor vis, Object data) {
		vis.visit(this, data);
	}

	public long getSize() {
		return -1;
	}

	/**
	 * A "mime-type" annotation takes precedence. Otherwise the text after the last dot is matched
	 * case-insensitively: "Photo.JPG" gives image/jpeg, and "x.tar.gz" gives application/x-gzip.
	 * Names with no dot or an unlisted extension give application/octet-stream.
	 */
	public String getContentType() {
		// to be overriden
		final String MIME_TYPE_NS = "mime-type";
		Object mtannot = getAnnotation(MIME_TYPE_NS);
		if (mtannot != null)
			return mtannot.toString();

		String n = getNameInternal();
		int ind = n.lastIndexOf('.');
		if (ind < 0)
			return "application/octet-stream";
		String ext = n.substring(ind + 1);
		if ("gif".equalsIgnoreCase(ext))
			return "image/gif";
		if ("tiff".equalsIgnoreCase(ext))
			return "image/tiff";
		if ("tif".equalsIgnoreCase(ext))
			return "image/tiff";
		if ("jpg".equalsIgnoreCase(ext))
			return "image/jpeg";
		if ("jpeg".equalsIgnoreCase(ext))
			return "image/jpeg";
		if ("png".equalsIgnoreCase(ext))
			return "image/png";
		if ("bmp".equalsIgnoreCase(ext))
			return "image/bmp";
		if ("txt".equalsIgnoreCase(ext))
			return "text/plain";
		if ("log".equalsIgnoreCase(ext))
			return "text/plain";
		if ("csv".equalsIgnoreCase(ext))
			return "text/csv";
		if ("htm".equalsIgnoreCase(ext))
			return "text/html";
		if ("html".equalsIgnoreCase(ext))
			return "text/html";
		if ("xhtml".equalsIgnoreCase(ext))
			return "application/xhtml+xml";
		if ("xml".equalsIgnoreCase(ext))
			return "text/xml";
		if ("pdf".equalsIgnoreCase(ext))
			return "application/pdf";
		if ("rtf".equalsIgnoreCase(ext))
			return "application/rtf";
		if ("gz".equalsIgnoreCase(ext))
			return "application/x-gzip";
		if ("zip".equalsIgnoreCase(ext))
			return "application/zip";
		if ("css".equalsIgnoreCase(ext))
			return "text/css";
		return "application/octet-stream";
	}

	/**
	 * Any RepositoryDocument with an equal id is equal if its handler is the same instance or an
	 * equal handler. The identity test comes first as a quick match.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryDocument) {
			Object id = this.getId();
			Object id2 = ((RepositoryDocument) obj).getId();
			RepositoryHandler handler = this.getRepositoryHandler();
			RepositoryHandler handler2 = ((RepositoryDocument) obj)
					.getRepositoryHandler();
			if (id.equals(id2) && handler == handler2)
				return true;
			if (id.equals(id2) && handler.equals(handler2))
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Combines id and handler hashes: an id hash of 5 with a handler hash of 2 gives 5 + 37 * 2 =
	 * 79. Without a handler, only the id hash is used.
	 */
	public int hashCode() {
		if (getRepositoryHandler() == null)
			return getId().hashCode();
		return getId().hashCode() + 37 * getRepositoryHandler().hashCode();
	}

	public String toString() {
		return getName();
	}

	/**
	 * A null annotation fires the unset event and then deletes the default annotation document, if
	 * one exists. Otherwise the set event fires, the document is created if missing, and the
	 * object is marshalled into it as UTF-8. Listeners are always notified before storage changes,
	 * and checked exceptions are wrapped.
	 */
	public void setAnnotation(Object annotation) {
		try {
			if (annotation == null) {
				((AbstractRepositoryHandler) getRepositoryHandler())
						.fireAnnotationUnset(this, null);
				RepositoryDocument annot = getAnnotationDocument(false);
				if (annot != null)
					annot.getParentDocument().deleteDocument(annot);
			} else {
				((AbstractRepositoryHandler) getRepositoryHandler())
						.fireAnnotationSet(this, null, annotation);
				RepositoryDocument annot = getAnnotationDocument(true);
				OutputStream os = annot.getOutputStream();
				MarshallingUtils.marshallToStream(annotation, os, "UTF-8");
				os.close();
			}
		} catch (RuntimeException e) {
			Log.err(e);
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Namespaced counterpart of setAnnotation. For the security namespace, getAnnotationDocument
	 * demands ADMINISTRATE even when deleting.
	 */
	public void setAnnotation(String namespace, Object annotation) {
		try {
			if (annotation == null) {
				((AbstractRepositoryHandler) getRepositoryHandler())
						.fireAnnotationUnset(this, namespace);
				RepositoryDocument annot = getAnnotationDocument(namespace, false);
				if (annot != null)
					annot.getParentDocument().deleteDocument(annot);
			} else {
				((AbstractRepositoryHandler) getRepositoryHandler())
						.fireAnnotationSet(this, namespace, annotation);
				RepositoryDocument annot = getAnnotationDocument(namespace, true);
				OutputStream os = annot.getOutputStream();
				MarshallingUtils.marshallToStream(annotation, os, "UTF-8");
				os.close();
			}
		} catch (RuntimeException e) {
			Log.err(e);
			throw e;
		} catch (Exception e) {
			Log.err(e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * in-memory annotations by namespace, taking precedence over stored ones.
	 */
	Map transientAnnotations = new LinkedHashMap();

	/**
	 * Kept only in memory and checked by getAnnotation(namespace) before storage. Because lookup
	 * uses containsKey, storing null hides the stored annotation and yields null.
	 */
	public void setTransientAnnotation(String namespace, Object annotation) {
		transientAnnotations.put(namespace, annotation);
	}

	/**
	 * Unlike the namespaced map, a null here means getAnnotation falls through to the stored
	 * default annotation.
	 */
	java.lang.Object defaultTransientAnnotation;

	/**
	 * sets an annotation to be added to this document.
	 * @param annotation annotation object
	 */
	public void setTransientAnnotation(Object annotation) {
		defaultTransientAnnotation = annotation;
	}

	/**
	 * A non-null transient default wins. Otherwise the default annotation document is
	 * unmarshalled: a missing document gives null, and empty or unparseable data raises
	 * NotMarshalledAnnotationException with an empty namespace.
	 */
	public Object getAnnotation() {
		if (defaultTransientAnnotation != null)
			return defaultTransientAnnotation;
		try {
			RepositoryDocument mdoc = getAnnotationDocument(false);
			if (mdoc == null) {
				return null;
			}
			try {
				return UnmarshallFactory.newInstance().unmarshall(
						mdoc.getInputStream(), "UTF-8");
			} catch (NoDataException e) {
				Log.warn("No unmarshalled data available from document "
						+ mdoc.getPath());
				throw new NotMarshalledAnnotationException("", getPathInternal(),
						mdoc.getPath());
			} catch (MarshallingException e) {

				throw new NotMarshalledAnnotationException("", getPathInternal(),
						mdoc.getPath());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Object getAnnotation(String namespace) {
		// Transient entries, including null ones, shadow the stored annotation for that namespace.
		if (transientAnnotations.containsKey(namespace))
			return transientAnnotations.get(namespace);
		try {
			RepositoryDocument mdoc = getAnnotationDocument(namespace, false);
			if (mdoc == null) {
				return null;
			}
			try {
				return UnmarshallFactory.newInstance().unmarshall(
						mdoc.getInputStream(), "UTF-8");
			} catch (NoDataException e) {
				Log.warn("No unmarshalled data available");
				throw new NotMarshalledAnnotationException(namespace, getPathInternal(),
						mdoc.getPath());
			} catch (MarshallingException e) {
				throw new NotMarshalledAnnotationException(namespace, getPathInternal(),
						mdoc.getPath());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Object getAnnotatedObject() {
		return this;
	}

	/**
	 * returns the annotation path for a given namespace.
	 * 
	 * @param ns
	 *                     annotation namespace
	 * @return the annotation path for a given namespace.
	 * 
	 */
	private String getAnnotationPath(String ns) {
		// Paths are relative to the parent folder. "a.txt" in namespace "meta" maps to
		// ".annotations/meta/a.txt", and the root maps to ".annotations.root/meta/.root". A
		// document named ".annotations" gets a ".annotation" suffix, so its annotation path
		// differs from the folder itself.
		if (ns == null || "".equals(ns)) {
			if (getRepositoryHandler().getRootFolder().equals(this))
				return ".annotations.root/.root";
			String name = getName();
			if (".annotations".equals(name))
				return ".annotations/" + name + ".annotation";
			return ".annotations/" + name;
		} else {
			if (getRepositoryHandler().getRootFolder().equals(this))
				return ".annotations.root/" + ns + "/.root";
			String name = getName();
			if (".annotations".equals(name))
				return ".annotations/" + ns + "/" + name + ".annotation";
			return ".annotations/" + ns + "/" + name;
		}
	}

	/**
	 * Reverses getAnnotationPath. A namespaced annotation sits one folder deeper, so the lookup
	 * climbs one extra level. Under ".annotations.root", the annotated document is the folder
	 * containing it. Otherwise, the document with this same name is looked up next to the
	 * ".annotations" folder.
	 */
	public RepositoryDocument getAnnotatedDocument() throws IOException {
		if (!isAnnotationDocument()) {
			throw new IllegalStateException(
					"This is not an annotation document.");
		}
		RepositoryFolder p = getParentDocument();
		if (!".annotations".equals(p.getName()) && !".annotations.root".equals(p.getName())) {
			p = p.getParentDocument();
		}
		if (".annotations.root".equals(p.getName())) {
			return p.getParentDocument();
		}
		return p.getParentDocument().getDocument(getName());
	}

	public URL getUrl() {
		return getUrl(this);
	}

	/**
	 * Returns null when the handler has no root URL. Otherwise the path is resolved against that
	 * URL with an InternalDocumentURLStreamHandler bound to the document's handler, and a
	 * malformed result is wrapped unchecked.
	 */
	public static URL getUrl(RepositoryDocument doc) {
		URL rootURL = doc.getRepositoryHandler().getUrl();
		if (rootURL == null)
			return null;
		try {
			return new URL(rootURL, doc.getPath(),
					new InternalDocumentURLStreamHandler(doc
							.getRepositoryHandler()));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public RepositoryHandler getRepositoryHandler() {
		// The security session this subject was built with doubles as the repository handler.
		return (RepositoryHandler) getSession();
	}

	/**
	 * returns the annotation document of the default namespace.
	 * 
	 * @param create
	 *                     creates the nonexisting document it this flag is set to true.
	 * 
	 * @return the annotation document of the default namespace.
	 * @throws IOException
	 *                     in case of i/o errors on the low level resources.
	 */
	public RepositoryDocument getAnnotationDocument(boolean create)
			throws IOException {
		// The root has no parent, so lookups start at the root folder itself. If the default path
		// names a folder, for example when the document's name equals a namespace folder name, the
		// ".annot" suffix is used instead. A missing document is created only when create is true.
		RepositoryFolder parent = getParentDocument();
		if (parent == null)
			parent = getRepositoryHandler().getRootFolder();
		String annotationPath = getAnnotationPath("");
		RepositoryDocument mdoc = parent.getDocument(annotationPath);
		if (mdoc instanceof RepositoryFolder) {
			annotationPath = annotationPath + ".annot";
			mdoc = parent.getDocument(annotationPath);
		}
		if (mdoc == null && create)
			mdoc = parent.createDocument(annotationPath);
		return mdoc;
	}

	public RepositoryDocument getAnnotationDocument(String namespace,
			boolean create) throws IOException {
		// Empty or null namespaces use the default path. The security namespace needs ADMINISTRATE
		// even for reads. Unlike the default case, a folder collision returns null with a warning.
		if (namespace == null || "".equals(namespace))
			return getAnnotationDocument(create);
		if ("com.ixnovia.repository.security".equals(namespace))
			checkActivity(SecuritySubjectActivity.ADMINISTRATE);
		RepositoryFolder parent = getParentDocument();
		if (parent == null)
			parent = getRepositoryHandler().getRootFolder();
		String annotationPath = getAnnotationPath(namespace);
		RepositoryDocument mdoc = parent.getDocument(annotationPath);
		if (mdoc instanceof RepositoryFolder) {
			Log.warn("The annotation document is a folder:"
					+ mdoc.getPath());
			return null;
		}
		if (mdoc == null && create)
			mdoc = parent.createDocument(annotationPath);
		return mdoc;
	}

	public void refresh() throws IOException {

	}

	/**
	 * For the root, names are collected under ".annotations.root" for ".root"; for other
	 * documents, under the parent's ".annotations" for this document's name. A missing or
	 * non-folder annotations area gives an empty array.
	 */
	public String[] getNamespaces() {
		try {
			RepositoryFolder parent = getParentDocument();
			if (parent == null) {
				RepositoryFolder rootAnnot = (RepositoryFolder) getRepositoryHandler()
						.getRootFolder().getDocument(".annotations.root");
				if (rootAnnot == null)
					return new String[0];
				return getNamespaces(rootAnnot, ".root");
			}
			RepositoryDocument annotationsFolder = parent
					.getDocument(".annotations");
			if (!(annotationsFolder instanceof RepositoryFolder))
				return new String[0];
			return getNamespaces((RepositoryFolder) annotationsFolder,
					getName());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The empty string stands for the default namespace. It is included when the default
	 * annotation is a plain document, or a folder with a ".annot" companion. Each subfolder
	 * holding docName adds its name. The LinkedHashSet keeps folder order and drops repeats, and
	 * names that throw SecurityException are skipped.
	 */
	private String[] getNamespaces(RepositoryFolder annotationsFolder,
			String docName) {
		try {
			RepositoryDocument[] nsDocs = annotationsFolder.getDocuments();
			Set nsset = new LinkedHashSet();
			RepositoryDocument defNsDoc = annotationsFolder
					.getDocument(docName);
			if (defNsDoc != null) {
				if (defNsDoc instanceof RepositoryFolder) {
					if (annotationsFolder
							.getDocument(docName + ".annot") != null) {
						// there is .annot doc to be obtained on getAnnotation,
						// so it "exists"
						nsset.add("");
					}
				} else {
					nsset.add("");
				}
			}
			for (int i = 0; i < nsDocs.length; i++) {
				RepositoryDocument nsDoc = nsDocs[i];
				if (nsDoc instanceof RepositoryFolder
						&& ((RepositoryFolder) nsDoc).getDocument(docName) != null) {
					// there is a document in namespace & document name
					try {
						nsset.add(nsDoc.getName());
					} catch (com.ixnovia.security.SecurityException e) {
						// ignored
						continue;
					}
				}
			}
			return (String[]) nsset.toArray(new String[nsset.size()]);
		} catch (RuntimeException e) {
			Log.err(e);
			throw e;
		} catch (Exception e) {
			Log.err(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return whether the name of this document starts with ".annotation"
	 */
	public boolean isAnnotationsFolder() {
		// This is a prefix test, so ".annotations", ".annotations.root" and any other name
		// beginning ".annotation" all qualify.
		if (getNameInternal().startsWith(".annotation"))
			return true;
		return false;
	}

	/**
	 * @return whether this document is in the .annotation/.annotations.root
	 */
	public boolean isAnnotationDocument() {
		try {
			// Folders never qualify. The parent is checked for an annotations folder, then the
			// grandparent, which covers annotations held one level down in a namespace folder.
			if (this instanceof RepositoryFolder)
				return false;
			RepositoryFolder p = getParentDocument();
			if (p == null)
				return false;
			if (((AbstractDocument) p).isAnnotationsFolder())
				return true;
			p = p.getParentDocument();// can be namespace folder
			if (p == null)
				return false;
			if (!((AbstractDocument) p).isAnnotationsFolder())
				return false;
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public ActivityGuard getActivityGuard() {
		// Privileged mode allows everything; otherwise documents in the security area require the
		// administrator role, and all others use the inherited guard.
		if (isPrivilegedMode())
			return getFriendlyGuard();
		if (isCritical())
			return getStrictGuard();
		return super.getActivityGuard();
	}

	private ActivityGuard getStrictGuard() {
		// Lazily recreated because the transient fields are not restored on deserialization.
		if (strictGuard == null)
			strictGuard = new StrictGuard();
		return strictGuard;
	}

	private ActivityGuard getFriendlyGuard() {
		if (friendlyGuard == null)
			friendlyGuard = new FriendlyGuard();
		return friendlyGuard;
	}

	/**
	 * Used in privileged mode; permits every activity.
	 */
	private class FriendlyGuard implements ActivityGuard {
		public boolean allowed(Activity activity) {
			return true;
		}
	}

	/**
	 * Ignores which activity is asked for and allows it only when the current identity's role is
	 * administrator.
	 */
	private class StrictGuard implements ActivityGuard {
		public boolean allowed(Activity activity) {
			return getSecuritySession().getIdentity().getRole().isAdministrator();
		}
	}

	/**
	 * These transient guards are created here at construction; getFriendlyGuard and getStrictGuard
	 * rebuild them when they are null.
	 */
	private transient FriendlyGuard friendlyGuard = new FriendlyGuard();
	private transient StrictGuard strictGuard = new StrictGuard();

	public void onExit(StateMachine sm) {
		super.onExit(sm);
	}

	public void onEnter(StateMachine sm) {
		// After the superclass handles entering the state, the configuration is flushed.
		super.onEnter(sm);
		((RepositoryDocumentConfiguration) config).flush();
	}

	/**
	 * Tri-state cache: null means not yet computed; TRUE and FALSE hold the result.
	 */
	Boolean isCritical = null;

	/**
	 * @return whether this document or one of its ancestors belongs to the
	 *         security area; the result is cached.
	 */
	protected boolean isCritical() {
		// Checks the parent first, recursing up the tree, so everything beneath a security folder
		// is critical. Then the name prefixes ".security" and "com.ixnovia.repository.security"
		// are tested. Once computed, the result is kept in the cache.
		if (isCritical != null) {
			return isCritical.booleanValue();
		}

		try {
			RepositoryFolder parent = getParentDocument();
			if (parent instanceof AbstractDocument) {
				AbstractDocument asparent = ((AbstractDocument) parent);
				if (asparent.isCritical()) {
					isCritical = Boolean.TRUE;
					return true;
				}
			}

			String name = getNameInternal();
			if (name.startsWith(".security")) {
				isCritical = Boolean.TRUE;
				return true;
			}
			if (name.startsWith("com.ixnovia.repository.security")) {
				isCritical = Boolean.TRUE;
				return true;
			}
			isCritical = Boolean.FALSE;
			return false;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Privileged mode is a property of the handler, shared by every document it serves.
	 */
	boolean isPrivilegedMode() {
		return ((AbstractRepositoryHandler) getRepositoryHandler())
				.isPrivilegedMode();
	}

	protected PrivilegedModeSwitcher createSwitcher() {
		return ((AbstractRepositoryHandler) getRepositoryHandler())
				.createSwitcher();
	}

	/**
	 * Removes the trailing name and its slash: "/docs/a.txt" with "a.txt" gives "/docs", while
	 * "/a.txt" gives "" and is returned as "/".
	 */
	protected String constructParentPath() throws IOException {
		String parentPath = getPathInternal();
		String name = getNameInternal();
		parentPath = parentPath.substring(0, parentPath.length()
				- name.length() - 1);
		if ("".equals(parentPath))
			parentPath = "/";
		return parentPath;
	}
}
