/*
 * Keeps a registry of script activities, each an id, name, description and link to a script
 * document, in an ordered map mirrored to an XML document in the repository. The constructor fills
 * the map by pull-parsing that document, or creates the document and writes an empty list when
 * none exists. Each change made through register, removeItem or removeAll rewrites the whole
 * document through dump, between the switcher's enter and leave calls. execute reads marshalled
 * parameters shaped like getInputTemplate's output, registers the activity they describe and
 * returns a marshalled result. onSet re-registers an entity whose annotations changed.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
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
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.activities.ScriptActivity;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RScriptActivityRegistry implements Registry, AnnotatedListener {

	/**
	 * Document holding the registry XML; assigned only in the constructor, parsed there and fully
	 * overwritten by each dump.
	 */
	protected RepositoryDocument regDoc;
	/**
	 * Its enter and leave calls bracket every write of the registry document.
	 */
	protected final PrivilegedModeSwitcher pms;
	public static final String ACTIVITY_REGISTRY_XML_PATH = "/.security/RScriptActivities.xml";
	
	public static final String ID = "com.ixnovia.repository.impl.RScriptActivityRegistry"; 
	
	public static final String ACTIVITY_ID_PARAMETER_LOCATION = "activityId";
	
	/**
	 * Each of the four metadata constants labels one parameter of the input template, and execute
	 * finds each parameter by the matching metadata's getName().
	 */
	public static final Metadata ACTIVITY_ID_PARAMETER_METADATA = 
		new DefaultMetadata("Activity id", 
			"Enter the id of the activity.", "",
			"ZS", "Ixnovia", "", "", "en_US", "", ACTIVITY_ID_PARAMETER_LOCATION);
	
	public static final String NAME_PARAMETER_LOCATION = "name";
	
	public static final Metadata NAME_PARAMETER_METADATA = 
		new DefaultMetadata("Name", 
			"Enter the new name of the activity.", "",
			"ZS", "Ixnovia", "", "", "en_US", "", NAME_PARAMETER_LOCATION);
	
	public static final String DESCRIPTION_PARAMETER_LOCATION = "description";
	
	public static final Metadata DESCRIPTION_PARAMETER_METADATA = 
		new DefaultMetadata("Description", 
			"Enter the description of the activity.", "",
			"ZS", "Ixnovia", "", "", "en_US", "", DESCRIPTION_PARAMETER_LOCATION);
	
	public static final String SCRIPT_DOC_PARAMETER_LOCATION = "link";
	
	public static final Metadata SCRIPT_DOC_PARAMETER_METADATA = 
		new DefaultMetadata("Script document link", 
			"Enter the link to the script document.", "",
			"ZS", "Ixnovia", "", "", "en_US", "", SCRIPT_DOC_PARAMETER_LOCATION);
	
	/**
	 * Maps activity id to ScriptActivity. Insertion order is kept, so dump writes entries in
	 * first-registration order, and re-registering an existing id replaces the value without
	 * moving it.
	 */
	final Map activities = new LinkedHashMap();
	
	public RScriptActivityRegistry(PrivilegedModeSwitcher pms, 
		RepositoryAdministrator admin)
	throws IOException {
		this(pms, admin, ACTIVITY_REGISTRY_XML_PATH);
	}
	
	public RScriptActivityRegistry(PrivilegedModeSwitcher pms, 
		RepositoryAdministrator admin, String path) 
	throws IOException {
		try {
			RepositoryHandler session = (RepositoryHandler) admin.getSession();
			this.pms = pms;
			regDoc = session.getDocument(path);
			
			// pms is already assigned above, which dump needs because it calls pms.enter; the new
			// document gets just an empty activities element since the map is still empty here.
			if (regDoc == null) {
				regDoc = session.createDocument(path);
				dump();
			} else {
				// The factory class named by the XmlPullParserFactory system property is used;
				// with namespace awareness on, getPrefix yields the element prefix or null.
				XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance(
						System.getProperty(XmlPullParserFactory.PROPERTY_NAME),
						null);
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(regDoc.getInputStream(), "UTF-8");
	
				int eventType = xpp.getEventType();
				// Slots are 0 id, 1 name, 2 description, 3 link; pos names the slot that the next
				// text event fills (-1 for none), and divert marks that the next start tag begins
				// the marshalled link object.
				Object[] record = new Object[4];
				int pos = -1;
				boolean divert = false;
				do {
					if (eventType == XmlPullParser.START_DOCUMENT) {
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
					} else if (eventType == XmlPullParser.START_TAG) {
						// The tag after <link> is the root of the marshalled link, so one object
						// is unmarshalled from the parser here and stored in slot 3.
						if (divert) {
							UnmarshallFactory uf = 
								UnmarshallFactory.newInstance();
							Object[] links = uf.unmarshallObjects(xpp, 1);
							record[pos] = links[0];
							divert = false;
							pos = -1;
						}
	
						String localName = xpp.getName();
						String prefix = xpp.getPrefix();
						String qName =
							prefix == null 
								? localName : prefix + ":" + localName;
						// For example, <name>Foo</name> sets pos to 1, and the following text
						// event stores "Foo" in record[1] and resets pos.
						if ("id".equals(qName)) pos = 0;
						if ("name".equals(qName)) pos = 1;
						if ("description".equals(qName)) pos = 2;
						if ("link".equals(qName)) { divert = true; pos = 3; }
	
					} else if (eventType == XmlPullParser.END_TAG) {
						String localName = xpp.getName();
						String prefix = xpp.getPrefix();
						String qName =
							prefix == null 
								? localName : prefix + ":" + localName;
						// The same record array serves every script element, so each entry takes
						// whatever the slots hold when its closing tag arrives; a later entry with
						// the same id replaces the earlier one.
						if ("script".equals(qName)) {
							activities.put(
								record[0], 
								new ScriptActivity(this, (DocumentLink)record[3], 
									record[0].toString(), 
									record[1].toString(), 
									record[2].toString()));
						}
					} else if (eventType == XmlPullParser.TEXT) {
						if (pos >= 0) {
							record[pos] = xpp.getText();
							pos = -1;
						}
					}
					eventType = xpp.next();
				} while (eventType != XmlPullParser.END_DOCUMENT);
			}
		} catch (XmlPullParserException e) { 
			// Parse and unmarshalling failures leave the constructor as unchecked exceptions,
			// since only IOException is declared.
			throw new RuntimeException(e);
		} catch (MarshallingException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean hasItem(String activityId) {
		return activities.containsKey(activityId);
	}
	
	/**
	 * Returns a new array of the registered activities in map order.
	 */
	public Entity[] getItems() {
		return (Activity[])
			activities.values().toArray(new Activity[activities.values().size()]);
	}

	/**
	 * The active argument plays no part in the lookup.
	 */
	public Entity getItem(String activityId, Active active) throws NoSuchActivityException {
		if (!activities.containsKey(activityId)) {
			throw new NoSuchActivityException(activityId);
		} else {
			return (Activity) activities.get(activityId);
		}
	}

	/**
	 * The document is rewritten only after the entry is removed from the map; dump's IOException
	 * is rethrown unchecked.
	 */
	public synchronized void removeItem(String activityId) throws NoSuchActivityException {
		if (!activities.containsKey(activityId)) {
			throw new NoSuchActivityException(activityId);
		} else {
			activities.remove(activityId);
			try {
				dump();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Leaves the registry document holding only an empty activities element.
	 */
	public void removeAll() {
		activities.clear();
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any exception in the try block, including the ExecutableActivityException thrown for
	 * non-DataObject input and a ClassCastException or NullPointerException from a missing or
	 * mistyped parameter, is returned as a marshalled throwable object rather than thrown. Only
	 * when marshalling that error fails does an ExecutableActivityException wrapping the original
	 * escape.
	 */
	public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
		try {
			Object um = UnmarshallFactory.newInstance().unmarshall(input);
			if (!(um instanceof DataObject)) {
				throw new ExecutableActivityException("Invalid input. " + 
					DataObject.class.getName() + " instance expected.");
			}
			DataObject params = (DataObject) um;
			StringObject aid = 
				(StringObject) params.findObject(ACTIVITY_ID_PARAMETER_METADATA.getName());
			StringObject name = 
				(StringObject) params.findObject(NAME_PARAMETER_METADATA.getName());
			StringObject descr = 
				(StringObject) params.findObject(DESCRIPTION_PARAMETER_METADATA.getName());
			DocumentObject linkObj = (DocumentObject)
				params.findObject(SCRIPT_DOC_PARAMETER_METADATA.getName());
			register(aid.toString(), name.toString(), descr.toString(), 
				linkObj.getLink());
			return MarshallingUtils.createMarshallStream(
				AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
		} catch (Exception e) {
			try {
				return handleException(e);
			} catch (MarshallingException m) { 
				throw new ExecutableActivityException(e);
			}
		}
	}

	/**
	 * Logs the exception and marshals it into a stream the caller can return as the execution
	 * result.
	 */
	InputStream handleException(Exception e) throws MarshallingException {
		Log.err(e);
		return MarshallingUtils.createMarshallStream(
			MarshallingUtils.newThrowableObject(e));
	}
	
	/**
	 * The entity must be a ScriptActivity, because its source link is taken from that type; other
	 * entities fail with a ClassCastException.
	 */
	public void register(Entity entry) {
		register(
			entry.getId(), entry.getName(), entry.getDescription(), 
			((ScriptActivity)entry).getSource());
	}
	
	/**
	 * Replaces any entry with the same id, then persists the whole map.
	 */
	public synchronized void register(String aid, String name, String descr, 
		DocumentLink link) {
		ScriptActivity act = new ScriptActivity(this, link, aid, name, descr);
		activities.put(aid, act);
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Serializes the whole map into the registry document in the same element layout the
	 * constructor parses. The finally block guarantees pms.leave runs even when a write or
	 * marshalling step throws.
	 */
	private void dump() throws IOException {
		pms.enter();
		try {
			OutputStreamWriter wr = new OutputStreamWriter(
				regDoc.getOutputStream(), "UTF-8");
			wr.write("<activities>\n");
			Iterator iterator = activities.values().iterator();
			while (iterator.hasNext()) {
				ScriptActivity activity = (ScriptActivity) iterator.next();
				wr.write("\t<script>\n");
				wr.write("\t\t<id>" + escape(activity.getId()) + "</id>\n");
				wr.write("\t\t<name>" + escape(activity.getName()) + "</name>\n");
				wr.write("\t\t<description>" + escape(activity.getDescription()) + 
					"</description>\n");
				wr.write("\t\t<link>");
				DocumentLink link = activity.getSource();
				InputStreamReader rdr = 
					new InputStreamReader(
						MarshallingUtils.createMarshallStream(link), 
						"UTF-8");
				// The link is marshalled to its own XML and copied unescaped between the link
				// tags, which is the form the constructor's divert branch unmarshalls.
				Streams.openCopy(rdr, wr);
				wr.write("</link>\n");
				wr.write("\t</script>\n");
			}
			wr.write("</activities>");
			// Closing flushes the writer's buffered characters to the document's output stream.
			wr.close();
		} catch (MarshallingException e) {
			throw new RuntimeException(e);
		} finally {
			pms.leave();
		}

	}

	/**
	 * Escapes XML markup characters so that element text cannot break the
	 * structure of the registry document.
	 */
	private static String escape(String s) {
		// A null field stays null, so the concatenation in dump writes the text "null". For
		// example, "a<b & c" becomes "a&lt;b &amp; c".
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a DataObject of four annotated empty values; the metadata names attached here are the
	 * keys execute later looks up. The target is not used.
	 */
	public InputStream getInputTemplate(Active target)
		throws ExecutableActivityException, MarshallingException { 
		Object aid = 
			AnnotatedObjectFactory.annotate(
				MarshallingUtils.newStringObject(""), 
				ACTIVITY_ID_PARAMETER_METADATA
			);	
		Object name = 
			AnnotatedObjectFactory.annotate(
				MarshallingUtils.newStringObject(""), 
				NAME_PARAMETER_METADATA
			);	
		Object descr = 
			AnnotatedObjectFactory.annotate(
				MarshallingUtils.newStringObject(""), 
				DESCRIPTION_PARAMETER_METADATA
			);	
		Object link = 
			AnnotatedObjectFactory.annotate(
				MarshallingUtils.newDocumentObject(),
				SCRIPT_DOC_PARAMETER_METADATA
			);
		DataObject params =
			MarshallingUtils.newDataObject(new Object[] {aid, name, descr, link});
		return MarshallingUtils.createMarshallStream(params); 
	}

	public String getName() {
		return "RScript activities";
	}

	public String getDescription() {
		return "Allows registering an activity written in RScript";
	}

	public String getId() {
		return ID;
	}

	/**
	 * Always true, since execute reads parameters from its input and returns a marshalled result.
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

	public Registry getRegistry() {
		return this;
	}

	/**
	 * No activity tool is offered; callers receive null.
	 */
	public ActivityTool getActivityTool(
		Component parentComponent, ActivityEditor activityEditor) {
		return null;
	}

	/**
	 * Re-registers the changed entity; when its id changed, the entry under
	 * the old id is dropped first.
	 */
	public void onSet(Annotated annotated, String namespace, Object oldvalue,
		Object newValue) {
		// Only an "ID" change removes the old key. For example, renaming "a" to "b" drops "a",
		// then register stores the entity under "b" and writes the document once. Any other
		// namespace replaces the entry under the unchanged id.
		if ("ID".equals(namespace)) {
			String oldId = oldvalue.toString(); 
			activities.remove(oldId);
		} 
		register((Entity) annotated);
	}
	
	public String toString() {
		return getName();
	}
}
