/*
 * Keeps a register of namespaces keyed by alias, where each value is an Entity whose id holds the
 * namespace and whose name holds the alias, and stores the whole map as XStream XML in the
 * repository document /.security/Namespaces.xml. The constructor loads or creates that document in
 * privileged mode, and each method that changes the map ends by calling dump, which rewrites the
 * whole document. Lookups by alias are map lookups, while lookups by namespace scan the values in
 * registration order. The class also acts as an executable activity, whose input template and
 * execute step register a namespace from a three-field form. As an AnnotatedListener, it re-keys
 * an entity when that entity's id or name changes.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NamespaceRegister;
import com.ixnovia.active.NoSuchNamespaceAliasException;
import com.ixnovia.active.NoSuchNamespaceException;
import com.ixnovia.active.NoSuchRegistrableException;
import com.ixnovia.active.impl.EntityImpl;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DataObjectEditStyle;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.model.Entity;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.util.Log;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.StreamException;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NamespaceRegisterImpl implements NamespaceRegister, AnnotatedListener {

	private RepositoryDocument doc;

	/**
	 * Maps alias to Entity; the LinkedHashMap keeps registration order for getAliases,
	 * getNamespaces and getItems, and putting an existing alias again replaces its value without
	 * moving it.
	 */
	private Map entries = new LinkedHashMap();

	private PrivilegedModeSwitcher pms;

	public NamespaceRegisterImpl(PrivilegedModeSwitcher pms,
			RepositoryAdministrator admin) throws IOException {
		this.pms = pms;
		// Privileged mode is entered before the document is read or created and left in the
		// finally block, so an IOException from getDocument or createDocument still leaves it.
		this.pms.enter();
		try {
			doc = ((RepositoryHandler) admin.getSession()).getDocument(
					"/.security/Namespaces.xml");
			if (doc == null) {
				doc = ((RepositoryHandler) admin.getSession()).createDocument(
						"/.security/Namespaces.xml");
			} else {
				XStream xs = new XStream(new PureJavaReflectionProvider());
				// Deserialisation accepts types matching com.ixnovia.** beyond what XStream allows
				// by default, so the stored EntityImpl values can be read back.
				xs.allowTypesByWildcard(new String[] {"com.ixnovia.**"});
				try {
				entries = (Map) xs
						.fromXML(new InputStreamReader(doc.getInputStream(), "UTF-8"));
				} catch (StreamException e) {
					// unreadable register: start over with an empty one
					Log.warn("Problem with /.security/Namespaces.xml");
					Log.warn("Reinitializing the namespace regiter");
					// The failed fromXML assigned nothing, so entries is still the empty map from
					// its initializer and dump overwrites the document with an empty register.
					dump();
				}
			}
		} finally {
			this.pms.leave();
		}

	}

	public void addNamespace(String ns, String alias) {
		// An alias already present is replaced, and the description is left as an empty string,
		// unlike execute, which takes it from the form.
		entries.put(alias, new EntityImpl(this,ns, alias, ""));
		dump();
	}

	/**
	 * Serialises the full map on every call rather than the change alone, in privileged mode; an
	 * IOException is rethrown unchecked so callers such as addNamespace need not declare it.
	 */
	private void dump() {
		pms.enter();
		try {
			XStream xs = new XStream(new PureJavaReflectionProvider());
			OutputStreamWriter wr = new OutputStreamWriter(doc
					.getOutputStream(), "UTF-8");
			xs.toXML(entries, wr);
			wr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			pms.leave();
		}
	}

	public void removeNamespace(String ns) {
		// getAlias throws NoSuchNamespaceException for an unknown namespace, so nothing is removed
		// and dump is not reached.
		entries.remove(getAlias(ns));
		dump();
	}

	public String getNamespaceByAlias(String alias)
			throws NoSuchNamespaceAliasException {
		// This check turns a missing alias into NoSuchNamespaceAliasException instead of a
		// NullPointerException on ent.getId().
		if (!entries.containsKey(alias))
			throw new NoSuchNamespaceAliasException(alias);
		Entity ent=(Entity)entries.get(alias);
		return ent.getId();
	}

	public boolean hasNamespaceByAlias(String alias) {
		return entries.containsKey(alias);
	}

	/**
	 * Returns the alias of the first entry, in registration order, whose id equals ns; if one
	 * namespace is stored under two aliases, only the earlier alias is found.
	 */
	public String getAlias(String ns) throws NoSuchNamespaceException {
		for (Iterator iterator = entries.values().iterator(); iterator
				.hasNext();) {
			Entity ent = (Entity) iterator.next();
			if (ent.getId().equals(ns))
				return ent.getName();
		}
		throw new NoSuchNamespaceException(ns);
	}

	public boolean hasNamespace(String ns) {
		for (Iterator iterator = entries.values().iterator(); iterator
				.hasNext();) {
			Entity ent = (Entity) iterator.next();
			if (ent.getId().equals(ns))
				return true;
		}
		return false;
	}

	public String[] getAliases() {
		return (String[]) entries.keySet().toArray(
				new String[entries.keySet().size()]);
	}

	public String[] getNamespaces() {
		List nss = new ArrayList();
		for (Iterator iterator = entries.values().iterator(); iterator
				.hasNext();) {
			Entity ent = (Entity) iterator.next();
			nss.add(ent.getId());
		}
		return (String[]) nss.toArray(new String[nss.size()]);
	}

	public boolean hasItem(String itemId) {
		return hasNamespace(itemId);
	}

	public Entity getItem(String itemId,Active active) throws NoSuchRegistrableException {
		// An unknown id fails inside getAlias rather than yielding null; the active argument is
		// not used.
		return (Entity) entries.get(getAlias(itemId));
	}

	public void removeItem(String itemId) throws NoSuchRegistrableException {
		entries.remove(getAlias(itemId));
		dump();
	}

	public void removeAll() {
		entries.clear();
		dump();
	}

	public Entity[] getItems() {
		List ents = new ArrayList();
		for (Iterator iterator = entries.values().iterator(); iterator
				.hasNext();) {
			Entity ent = (Entity) iterator.next();
			ents.add(ent);
		}
		return (Entity[]) ents.toArray(new Entity[ents.size()]);
	}

	public void register(Entity entry) {
		// Entries are keyed by the entity's name, so registering a second entity with the same
		// name replaces the first.
		entries.put(entry.getName(), entry);
		dump();
	}

	public InputStream getInputTemplate(Active target)
			throws ExecutableActivityException, MarshallingException {

		StringObject ns = MarshallingUtils.newStringObject("");
		StringObjectEditStyles.FieldStyle fs = StringObjectEditStyles
				.newFieldStyle(30);
		fs.setTitle("Namespace");
		ns = (StringObject) fs.annotate(ns);

		StringObject alias = MarshallingUtils.newStringObject("");
		fs = StringObjectEditStyles.newFieldStyle(20);
		fs.setTitle("Alias");
		alias = (StringObject) fs.annotate(alias);

		StringObject descr = MarshallingUtils.newStringObject("");
		fs = StringObjectEditStyles.newAreaStyle(60, 30);
		fs.setTitle("Description");
		descr = (StringObject) fs.annotate(descr);

		DataObject main = MarshallingUtils.newDataObject(new Object[] { ns,
				alias, descr });
		DataObjectEditStyle st = new DataObjectEditStyle();
		st.setTitle("Namespace registration");
		st.setAnnotationHeader("Fields");
		st.setValuesHeader("Values");
		main = (DataObject) st.annotate(main);
		return MarshallingUtils.createMarshallStream(main);
	}

	public InputStream execute(Active target, InputStream input)
			throws ExecutableActivityException, MarshallingException {
		DataObject main = (DataObject) UnmarshallFactory.newInstance()
				.unmarshall(input);
		// Relies on the field order built by getInputTemplate: index 0 is the namespace, 1 the
		// alias and 2 the description.
		String ns = main.getData()[0].toString();
		String alias = main.getData()[1].toString();
		String descr = main.getData()[2].toString();
		// An existing alias is overwritten, and the reply is a marshalled true titled Result.
		register(new EntityImpl(this,ns, alias, descr));
		BooleanObject res = MarshallingUtils.getTrue();
		Style st = new Style();
		st.setTitle("Result");
		res = (BooleanObject) st.annotate(res);
		return MarshallingUtils.createMarshallStream(res);
	}

	public boolean requiresInput(Active target) {
		return true;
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
		return "Default namespace register";
	}

	public String getDescription() {
		return "Registers namespaces";
	}

	public String getId() {
		return NamespaceRegisterImpl.class.getName();
	}

	public void onSet(Annotated annotated, String namespace, Object oldvalue,
			Object newValue) {
		// On an id change, the entry stored under the alias of the old id is dropped; if the old
		// id is not registered, getAlias throws and nothing below runs.
		if ("ID".equals(namespace)) {
			String oldId=oldvalue.toString();
			entries.remove(getAlias(oldId));
		}
		// Any entry held under an earlier alias for this entity is dropped, then it is re-registered
		// by name, which replaces the entry for that alias and rewrites the document.
		String alias = ((Entity) annotated).getName();
		for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry e = (Map.Entry) iterator.next();
			// Uses identity comparison, so only keys holding this very instance are removed, not
			// keys of an equal but separate entity; for example, an entity renamed from a to b
			// loses key a here and is put under b by register.
			if (e.getValue() == annotated && !e.getKey().equals(alias))
				iterator.remove();
		}
		register((Entity)annotated);
	}

	public String toString() {
		return getName();
	}
}
