/*
 * Keeps formal activities in memory keyed by id and stores them as an XML document in the
 * repository, rewriting the whole document after every change. The constructor reads the document
 * through a SAX director with a builder for each formal element, then fills the map from the
 * parsed tree. A missing document is created empty, and an unparsable one is replaced by an empty
 * one and parsed again. As an executable activity it publishes an input template of three
 * annotated string parameters; execute reads them back, registers the activity and returns a
 * marshalled result.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.active.impl.ActivityImpl;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.Entity;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.xml.AbstractSubjectBuilder;
import com.ixnovia.util.Log;
import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.CompositeBuilder;
import com.ixnovia.util.xmlbuilders.CompositeBuilderVisitor;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;
import com.ixnovia.util.xmlbuilders.DirectorException;
import com.ixnovia.util.xmlbuilders.SAXDirector;
import com.ixnovia.util.xmlbuilders.SimpleBuilder;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Allows listing and registration of formal activities.
 */

public class FormalActivityRegistry implements Registry, AnnotatedListener {

	public final static String ACTIVITY_ID_PARAMETER_LOCATION = "activityId";

	/**
	 * Annotates the template's id parameter; execute finds the value again by this metadata's
	 * name, so the template and execute must use the same instance.
	 */
	public final static Metadata ACTIVITY_ID_PARAMETER_METADATA = new DefaultMetadata(
			"Activity id", "Enter the id of the activity.", "", "ZS", "Ixnovia",
			"", "", "en_US", "", ACTIVITY_ID_PARAMETER_LOCATION);

	public final static String NAME_PARAMETER_LOCATION = "name";

	public final static Metadata NAME_PARAMETER_METADATA = new DefaultMetadata(
			"Name", "Enter the new name of the activity.", "", "ZS", "Ixnovia",
			"", "", "en_US", "", NAME_PARAMETER_LOCATION);

	public final static String DESCRIPTION_PARAMETER_LOCATION = "description";

	public final static Metadata DESCRIPTION_PARAMETER_METADATA = new DefaultMetadata(
			"Description", "Enter the description of the activity.", "", "ZS",
			"Ixnovia", "", "", "en_US", "", DESCRIPTION_PARAMETER_LOCATION);

	public final static String FORMAL_ACTIVITIES_XML_PATH = "/.security/formalActivities.xml";
	
	/**
	 * Maps id to activity in insertion order; re-registering an existing id replaces its value but
	 * keeps its original position, so dump writes it where it first appeared.
	 */
	final Map activities = new LinkedHashMap();

	protected RepositoryDocument regDoc;

	public FormalActivityRegistry(final PrivilegedModeSwitcher pms,
			RepositoryAdministrator admin) throws IOException, DirectorException {

		this(pms, admin, FORMAL_ACTIVITIES_XML_PATH);

	}
	
	public FormalActivityRegistry(final PrivilegedModeSwitcher pms,
			RepositoryAdministrator admin, String path) throws IOException, DirectorException {

		RepositoryHandler session = (RepositoryHandler) admin.getSession();
			
		// Assigned before anything else because dump, which the missing-document branch calls,
		// needs the switcher inside the constructor.
		this.pms = pms;

		regDoc = session.getDocument(path);

		if (regDoc == null) {

			regDoc = session.createDocument(path);

			// Writes an empty activities root so later loads find parsable XML.
			dump();
			
			return;

		}
		
		DefaultCompositeBuilder builder = new DefaultCompositeBuilder(
				new ComponentBuilder[] { 
						new FormalActivityBuilder("formal")
				});

		InputStream is = regDoc.getInputStream();
		
		if (is == null) {
			
			Log.deb("InputStream NULL");
			
		}
		
		SAXDirector director = new SAXDirector(
				new InputSource(is), 
				builder
		);

		try {

			director.construct();

		} catch (DirectorException de) {

			// On a parse failure the document is recreated and written with the still empty map,
			// then parsed again; a failure of that second parse propagates out of the constructor.
			Log.prn("Resetting formal activities registry");
			
			regDoc = session.createDocument(path);
			
			director = new SAXDirector(new InputSource(regDoc.getInputStream()), builder);
			
			dump();
			
			director.construct();

		}

		// Walks the parsed builder tree, and each FormalActivityBuilder becomes an ActivityImpl
		// under its id, so a later duplicate id in the file overrides an earlier one.
		builder.accept(
				
				new CompositeBuilderVisitor() {

					public Object visit(ComponentBuilder cb, Object data) {

						return null;

					}

					public Object visit(CompositeBuilder cb, Object data) {

						if (cb instanceof FormalActivityBuilder) {

							FormalActivityBuilder fab = (FormalActivityBuilder) cb;

							ActivityImpl a = new ActivityImpl(fab.getId(), fab
									.getName(), fab.getDescription());

							activities.put(fab.getId(), a);

						}

						return cb.acceptChildren(this, data);

					}

				}, 
				
				null
		
		);

	}

	public boolean hasItem(String fully) {

		return activities.containsKey(fully);

	}

	/**
	 * The active argument plays no part in the lookup.
	 */
	public Entity getItem(String fully, Active active)
			throws NoSuchActivityException {

		if (!activities.containsKey(fully)) {

			throw new NoSuchActivityException(fully);

		}

		return (Activity) activities.get(fully);

	}

	public synchronized void removeItem(String fully)
			throws NoSuchActivityException {

		if (!activities.containsKey(fully)) {

			throw new NoSuchActivityException(fully);

		}

		// The map changes before dump, so if writing fails the entry is already gone in memory
		// while the stored document still has it.
		activities.remove(fully);

		try {

			dump();

		} catch (IOException ioe) {

			throw new RuntimeException(ioe);

		}

	}

	public void removeAll() {

		activities.clear();

		try {

			dump();

		} catch (IOException ioe) {

			throw new RuntimeException(ioe);

		}

	}

	private void dump() throws IOException {

		// enter precedes the write and leave sits in finally, so the switcher is left even when
		// writing throws.
		pms.enter();
		
		try {
	
			// Writes the full list in map order as formal elements with id, name and description
			// children; close flushes the UTF-8 writer.
			OutputStreamWriter wr = new OutputStreamWriter(regDoc
					.getOutputStream(), "UTF-8");
			
			wr.write("<activities>\n");
			
			for (Iterator i = activities.values().iterator(); i.hasNext(); ) {
				
				ActivityImpl a = (ActivityImpl) i.next();
				
				wr.write("\t<formal>\n");
				wr.write("\t\t<id>" + escape(a.getId()) + "</id>\n");
				wr.write("\t\t<name>" + escape(a.getName()) + "</name>\n");
				wr.write("\t\t<description>" + escape(a.getDescription()) + "</description>\n");
				wr.write("\t</formal>\n");
				
			}
			
			wr.write("</activities>");
			
			wr.close();
			
		} finally {
			
			pms.leave();
			
		}
		
	}

	// Escapes XML markup characters so stored values cannot alter the document structure.
	private static String escape(Object value) {

		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// for example a<b&c becomes a&lt;b&amp;c. A null value is written as the text null.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

	}

	public Entity[] getItems() {

		return (Activity[]) activities.values().toArray(
				new Activity[activities.values().size()]);

	}

	public InputStream getInputTemplate(Active target)
			throws ExecutableActivityException, MarshallingException {

		// Each parameter starts as an empty string annotated with its metadata, so a client can
		// fill it in and send it back to execute.
		Object aid = AnnotatedObjectFactory.annotate(MarshallingUtils
				.newStringObject(""), ACTIVITY_ID_PARAMETER_METADATA);

		Object name = AnnotatedObjectFactory.annotate(MarshallingUtils
				.newStringObject(""), NAME_PARAMETER_METADATA);

		Object descr = AnnotatedObjectFactory.annotate(MarshallingUtils
				.newStringObject(""), DESCRIPTION_PARAMETER_METADATA);

		DataObject params = MarshallingUtils.newDataObject(new Object[] { aid, name,
				descr });

		return MarshallingUtils.createMarshallStream(params);

	}

	public InputStream execute(Active target, InputStream input)
			throws ExecutableActivityException {

		try {

			// Unmarshalling/casting operations might throw ClassCastException

			Object um = UnmarshallFactory.newInstance().unmarshall(input);

			// This exception is thrown inside the try, so it too is caught below and returned as a
			// marshalled throwable rather than propagating.
			if (!(um instanceof DataObject)) {

				throw new ExecutableActivityException("Invalid input. "
						+ DataObject.class.getName() + " instance expected.");

			}

			DataObject params = (DataObject) um;

			// A parameter of the wrong type throws ClassCastException, which the catch below also
			// returns as an error stream.
			StringObject aid = (StringObject) params.findObject(
					ACTIVITY_ID_PARAMETER_METADATA.getName());

			StringObject name = (StringObject) params.findObject(
					NAME_PARAMETER_METADATA.getName());

			StringObject descr = (StringObject) params.findObject(
					DESCRIPTION_PARAMETER_METADATA.getName());

			register(aid.toString(), name.toString(), descr.toString());

			return MarshallingUtils.createMarshallStream(AnnotatedObjectFactory
					.annotate(BooleanObjectImpl.TRUE, "OK"));

		} catch (Exception e) {

			try {

				// Failures are reported in the output stream; execute throws only when marshalling
				// the error itself fails.
				return handleException(e);

			} catch (MarshallingException e1) {

				throw new ExecutableActivityException(e);

			}

		}

	}

	public void register(Entity entry) {

		register(entry.getId(), entry.getName(), entry.getDescription());

	}

	public synchronized void register(String aid, String name, String descr) {

		Activity act = new ActivityImpl(aid, name, descr);

		// An existing id is overwritten, so register also serves as update.
		activities.put(aid, act);

		try {

			dump();

		} catch (IOException e) {

			throw new RuntimeException(e);

		}

	}

	InputStream handleException(Exception e) throws MarshallingException {

		Log.err(e);

		return MarshallingUtils.createMarshallStream(MarshallingUtils
				.newThrowableObject(e));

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

		return "Formal activities";

	}

	public String getDescription() {

		return "Registers the formal activity in the container";

	}

	public final static String ID = "com.ixnovia.repository.impl.FormalActivityRegistry";

	public String getId() {

		return ID;

	}

	public String toString() {

		return getName();

	}

	public Registry getRegistry() {

		return this;

	}

	protected final PrivilegedModeSwitcher pms;

	/**
	 * An ID change drops the entry under the old id first, so the activity is not kept under both
	 * ids; any other change just re-registers it under its current id, which also rewrites the
	 * document.
	 */
	public void onSet(Annotated a, String namespace, Object oldvalue,
			Object newValue) {

		if ("ID".equals(namespace)) {

			String oldId = oldvalue.toString();

			activities.remove(oldId);

		}

		register((Entity) a);

	}

	/**
	 * Collects one formal element with id, name and description children, each read as the first
	 * result at index 0.
	 */
	public class FormalActivityBuilder extends AbstractSubjectBuilder {

		public final static String ID = "id";
		public final static String NAME = "name";
		public final static String DESCR = "description";

		public FormalActivityBuilder(String element) {
			super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[] {
					new SimpleBuilder(ID, false),
					new SimpleBuilder(NAME, false),
					new SimpleBuilder(DESCR, false) }, new DefaultCompositeBuilder.DefaultBuilderSet(
					new ComponentBuilder[0])));

		}

		String getId() {
			
			return get(ID, 0).getResult().toString();
				
		}

		String getName() {

			return get(NAME, 0).getResult().toString();

		}

		String getDescription() {

			// The description is optional and reads as an empty string when absent; id and name
			// have no such fallback.
			Object result = get(DESCR, 0).getResult();

			return result != null ? result.toString() : "";

		}

		public void endElement(String uri, String localName, String qName) {

		}

	}

}
