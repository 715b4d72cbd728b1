/*
 * Stores state machine model references as serialized documents in one repository folder, with two
 * in-memory caches in front of it. register serializes a ModelReference into the folder and then
 * caches it by id. getItem checks on every call that the entry document still exists, and it
 * deserializes the document only when the id is not cached yet. The XMI documents that references
 * point to are parsed with the XMI handler on first request and held in umlModels. execute
 * unmarshals the four parameters laid out by getInputTemplate and registers them, and onSet stores
 * a reference again after its annotation changes.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchRegistrableException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.Entity;
import com.ixnovia.model.Model;
import com.ixnovia.model.impl.uml.XMI_1_1_Handler;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PrivilegedModeSwitcher;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Registry of UML state machine models. Each entry is a ModelReference (the path or link of an
 * XMI document, the name of the state machine in it and a diagram link) kept as the document
 * /.security/models/&lt;machine name&gt;.model, so an entry removed from that folder is gone from
 * the registry too. The XMI documents are parsed once and cached by path or link.
 */
public class UMLModelRegistry implements Registry, AnnotatedListener {

	/**
	 * execute finds each parameter with findObject(metadata.getName()), so getInputTemplate and
	 * execute must annotate and look up with the same four metadata objects.
	 */
	public static final String PATH_PARAMETER_LOCATION = "path";
	public static final Metadata PATH_PARAMETER_METADATA = new DefaultMetadata("UML model path", "Enter the file path of the XMI document, or leave it empty and choose the link.", "", "ZS", "Ixnovia", "", "", "en_US", "", PATH_PARAMETER_LOCATION);
	public static final String LINK_PARAMETER_LOCATION = "link";
	public static final Metadata LINK_PARAMETER_METADATA = new DefaultMetadata("UML model link", "Choose the XMI document in the repository.", "", "ZS", "Ixnovia", "", "", "en_US", "", LINK_PARAMETER_LOCATION);
	public static final String SMMODEL_PARAMETER_LOCATION = "stateMachine";
	public static final Metadata SMMODEL_PARAMETER_METADATA = new DefaultMetadata("State machine name", "Enter the name of the state machine, with its packages separated by dots.", "", "ZS", "Ixnovia", "", "", "en_US", "", SMMODEL_PARAMETER_LOCATION);
	public static final String DIAGRAM_PARAMETER_LOCATION = "diagram";
	public static final Metadata DIAGRAM_PARAMETER_METADATA = new DefaultMetadata("Diagram image link", "Choose the image of the state machine diagram.", "", "ZS", "Ixnovia", "", "", "en_US", "", DIAGRAM_PARAMETER_LOCATION);

	/**
	 * The constructor creates this folder when it is missing, and every entry document is kept
	 * directly inside it.
	 */
	public static final String MODELS_PATH = "/.security/models";

	/**
	 * An entry is named id + ".model", and getItems strips the suffix back off: a document
	 * "Order.model" yields the id "Order".
	 */
	public static final String MODEL_EXTENSION = ".model";

	public static final String ID = "com.ixnovia.statemachine.impl.UMLModelRegistry";

	/** References already read, by id, so each keeps its resolved machine. */
	final Map models = new HashMap();

	/** Parsed XMI models, keyed by "file:" + path or "link:" + link path. */
	final Map umlModels = new HashMap();

	/**
	 * Set once by the constructor and never reassigned; each read, write, listing and delete of
	 * entries goes through it.
	 */
	protected RepositoryFolder regFolder;

	/**
	 * Every folder access below is bracketed by pms.enter() and a pms.leave() in a finally block,
	 * so leave runs even when the access throws.
	 */
	private final PrivilegedModeSwitcher pms;

	/**
	 * The folder of the entries is created when missing.
	 */
	public UMLModelRegistry(final PrivilegedModeSwitcher pms, RepositoryHandler session) throws IOException {
		this.pms = pms;
		// enter comes before the try, so leave is only called for an enter that returned normally.
		pms.enter();
		try {
			regFolder = session.createFolder(MODELS_PATH, true);
		} finally {
			pms.leave();
		}
	}

	/**
	 * Parses the XMI file at the path on first use.
	 */
	public synchronized Model getUMLModelFromCache(String path) {
		// The "file:" and "link:" prefixes keep a file path and a repository link with the same
		// text as separate cache keys.
		Model model = (Model) umlModels.get("file:" + path);
		if (model == null) {
			try {
				// A file that cannot be opened throws FileNotFoundException, which becomes an
				// IllegalStateException. Parse errors also propagate, so nothing is cached on
				// failure and the next call tries again.
				model = parse(new FileInputStream(path));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the UML model " + path + ": " + e.getMessage(), e);
			}
			umlModels.put("file:" + path, model);
		}
		return model;
	}

	/**
	 * Parses the linked XMI document on first use, through a session opened by the link.
	 */
	public synchronized Model getUMLModelFromCache(DocumentLink link) {
		Model model = (Model) umlModels.get("link:" + link.getPath());
		if (model == null) {
			try {
				// Catching Exception here also wraps parse's IllegalStateException, so the message
				// names the link path.
				model = parse(link.createSession(null, null).getCurrentDocument().getInputStream());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the UML model " + link.getPath() + ": " + e.getMessage(), e);
			}
			umlModels.put("link:" + link.getPath(), model);
		}
		return model;
	}

	private static Model parse(InputStream in) throws IOException {
		try {
			XMI_1_1_Handler handler = new XMI_1_1_Handler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With external general entities, external parameter entities and the external DTD
			// turned off, the parser reads only the given stream.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The handler collects the model from the SAX events; getModel returns what it built
			// once the whole document has been parsed.
			factory.newSAXParser().parse(in, handler);
			return handler.getModel();
		} catch (IOException e) {
			// An IOException is rethrown unchanged, so read failures stay checked; SAX and parser
			// configuration errors become IllegalStateException below.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Invalid XMI document: " + e.getMessage(), e);
		} finally {
			// The stream is closed on every outcome, so callers pass in a fresh stream and never
			// close it themselves.
			in.close();
		}
	}

	/**
	 * Callers treat a null result as "not registered"; hasItem, getItem and removeItem all rely on
	 * that.
	 */
	private RepositoryDocument getEntryDocument(String id) throws IOException {
		pms.enter();
		try {
			return regFolder.getDocument(id + MODEL_EXTENSION);
		} finally {
			pms.leave();
		}
	}

	public boolean hasItem(String id) {
		try {
			// The checked IOException is rethrown as an unchecked RuntimeException so the method
			// fits the Registry signature.
			return getEntryDocument(id) != null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the entry document on first use; the owner is not used.
	 */
	public synchronized Entity getItem(String id, Active owner) throws NoSuchRegistrableException {
		try {
			RepositoryDocument doc = getEntryDocument(id);
			// When the entry document is gone, the cached reference is dropped too, so an id
			// registered again later is read afresh.
			if (doc == null) {
				models.remove(id);
				throw new NoSuchRegistrableException("State machine model " + id + " is not registered.");
			}
			// Once an id is cached, its reference is returned without reading the document again,
			// for as long as the document exists.
			ModelReference ref = (ModelReference) models.get(id);
			if (ref == null) {
				ref = read(doc);
				models.put(id, ref);
			}
			return ref;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private ModelReference read(RepositoryDocument doc) throws IOException {
		pms.enter();
		try {
			ObjectInputStream in = new ObjectInputStream(doc.getInputStream());
			try {
				ModelReference ref = (ModelReference) in.readObject();
				// Each deserialized reference gets this registry attached before it is cached or
				// returned.
				ref.setRegistry(this);
				return ref;
			} finally {
				in.close();
			}
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is wrapped so that callers only have to handle IOException.
			throw new IOException(e.getMessage(), e);
		} finally {
			pms.leave();
		}
	}

	/**
	 * Writes the entry document of the reference, replacing an earlier one with the same id.
	 */
	private void dump(ModelReference ref) throws IOException {
		pms.enter();
		try {
			// The true flag lets an existing entry document with the same id be replaced.
			RepositoryDocument doc = regFolder.createDocument(ref.getId() + MODEL_EXTENSION, true);
			ObjectOutputStream out = new ObjectOutputStream(doc.getOutputStream());
			out.writeObject(ref);
			// Closing the stream flushes the serialized reference into the document.
			out.close();
		} finally {
			pms.leave();
		}
	}

	private void delete(String id) throws IOException {
		// The cache entry is dropped first, so it is removed even when deleting the document
		// throws.
		models.remove(id);
		pms.enter();
		try {
			RepositoryDocument doc = regFolder.getDocument(id + MODEL_EXTENSION);
			if (doc != null) {
				regFolder.deleteDocument(doc);
			}
		} finally {
			pms.leave();
		}
	}

	public synchronized void removeItem(String id) throws NoSuchRegistrableException {
		// An unknown id is reported as NoSuchRegistrableException instead of being ignored.
		if (!hasItem(id)) {
			throw new NoSuchRegistrableException("State machine model " + id + " is not registered.");
		}
		try {
			delete(id);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void removeAll() {
		// getItems deserializes every entry not cached yet before any deletion starts. The first
		// IOException ends the loop, and entries already deleted stay deleted.
		Entity[] items = getItems();
		try {
			for (int i = 0; i < items.length; i++) {
				delete(items[i].getId());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every entry document of the folder, in the folder's order.
	 */
	public synchronized Entity[] getItems() {
		List items = new ArrayList();
		try {
			RepositoryDocument[] docs;
			pms.enter();
			try {
				// Documents whose names do not end in ".model" are listed here but skipped by the
				// loop below.
				docs = regFolder.getDocuments();
			} finally {
				pms.leave();
			}
			for (int i = 0; i < docs.length; i++) {
				String name = docs[i].getName();
				if (name.endsWith(MODEL_EXTENSION)) {
					// getItem takes the same monitor, which this thread already holds, so the
					// nested call does not block. An entry deleted between listing and lookup
					// surfaces as a RuntimeException.
					items.add(getItem(name.substring(0, name.length() - MODEL_EXTENSION.length()), null));
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRegistrableException e) {
			throw new RuntimeException(e);
		}
		return (Entity[]) items.toArray(new Entity[items.size()]);
	}

	/**
	 * Accepts only ModelReference entries, stored under their id.
	 */
	public synchronized void register(Entity item) {
		if (!(item instanceof ModelReference)) {
			throw new IllegalArgumentException("Only " + ModelReference.class.getName() + " entries accepted.");
		}
		try {
			// The document is written before the cache is updated, so a failed write leaves the
			// cache unchanged.
			dump((ModelReference) item);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		models.put(item.getId(), item);
	}

	/**
	 * Registers the machine of the given XMI document; it is looked up first, so a model that
	 * cannot be resolved is not registered. A non-empty path is used before the link.
	 */
	public void register(String path, DocumentLink link, String smmodel, DocumentLink image) {
		ModelReference ref = new ModelReference(this, path, link, smmodel, image);
		ref.getDelegate();
		register(ref);
	}

	public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
		// Path and machine name start as empty strings, and link and diagram start as new document
		// objects; toLink later treats such an empty document as "no link".
		Object path = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), PATH_PARAMETER_METADATA);
		Object link = AnnotatedObjectFactory.annotate(MarshallingUtils.newDocumentObject(), LINK_PARAMETER_METADATA);
		Object smmodel = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), SMMODEL_PARAMETER_METADATA);
		Object image = AnnotatedObjectFactory.annotate(MarshallingUtils.newDocumentObject(), DIAGRAM_PARAMETER_METADATA);

		DataObject params = MarshallingUtils.newDataObject(new Object[] { path, link, smmodel, image });
		return MarshallingUtils.createMarshallStream(params);
	}

	public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
		try {
			// Input that does not unmarshal to a DataObject is rejected before any parameter is
			// read.
			Object unmarshalled = UnmarshallFactory.newInstance().unmarshall(input);
			if (!(unmarshalled instanceof DataObject)) {
				throw new ExecutableActivityException("Invalid input. " + DataObject.class.getName() + " instance expected.");
			}
			DataObject params = (DataObject) unmarshalled;

			// The casts and lookups sit inside the try, so a missing or wrongly typed parameter
			// becomes a marshalled error through handleException, just like a registration
			// failure.
			StringObject path = (StringObject) params.findObject(PATH_PARAMETER_METADATA.getName());
			DocumentObject link = (DocumentObject) params.findObject(LINK_PARAMETER_METADATA.getName());
			StringObject smmodel = (StringObject) params.findObject(SMMODEL_PARAMETER_METADATA.getName());
			DocumentObject image = (DocumentObject) params.findObject(DIAGRAM_PARAMETER_METADATA.getName());
			register(path == null ? null : path.toString(), toLink(link), smmodel.toString(), toLink(image));
			// Success is reported as Boolean TRUE annotated "OK".
			return MarshallingUtils.createMarshallStream(AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
		} catch (Exception e) {
			try {
				return handleException(e);
			} catch (MarshallingException ex) {
				// An ExecutableActivityException escapes only when the error itself cannot be
				// marshalled; it wraps the first exception, not the marshalling one.
				throw new ExecutableActivityException(e);
			}
		}
	}

	/**
	 * An empty document object links the root folder, which is no document.
	 */
	private static DocumentLink toLink(DocumentObject doc) {
		// A null object, a null link and a folder link all map to null, which means no document
		// was chosen.
		if (doc == null || doc.getLink() == null || doc.getLink().isFolderLink()) {
			return null;
		}
		return doc.getLink();
	}

	InputStream handleException(Exception e) throws MarshallingException {
		// Failures are logged at SEVERE and returned as a marshalled throwable rather than thrown
		// to the caller.
		Log.err(e);
		return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
	}

	/**
	 * A reference whose annotation changed is stored again; it is first dropped under any other
	 * id, since a new machine name renames it.
	 */
	public synchronized void onSet(Annotated source, String namespace, Object oldAnnot, Object newAnnot) {
		ModelReference ref = (ModelReference) source;
		try {
			// The loop walks a copy of the entries because delete removes keys from models during
			// the walk. Example: a reference cached as "A" whose getId now returns "B" has A.model
			// deleted, and register then writes B.model.
			for (Iterator iterator = new ArrayList(models.entrySet()).iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// == compares identity, so only entries holding this exact reference instance are
				// removed.
				if (entry.getValue() == ref && !entry.getKey().equals(ref.getId())) {
					delete((String) entry.getKey());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		register(ref);
	}

	/**
	 * execute always expects marshalled input and always returns marshalled output, whether the
	 * result of getInputTemplate or an error.
	 */
	public boolean requiresInput(Active target) {
		return true;
	}

	public boolean producesOutput(Active target) {
		return true;
	}

	public boolean requiresMarshalling() {
		return true;
	}

	/**
	 * No editor tool is offered; parameters come only from the marshalled input template.
	 */
	public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return "UML models";
	}

	public String getDescription() {
		return "Registers the state machine of a UML model (XMI 1.1) in the container";
	}

	public String getId() {
		return ID;
	}

	public String toString() {
		return getName();
	}
}
