/*
 * Keeps simple models in memory by id and mirrors them into an XML document in the repository. The
 * constructor reads that document with a SAX director and a model builder. If the document is
 * missing it creates an empty one, and if parsing fails it resets the document. It then walks the
 * built tree and creates a SimpleModel for each model element. The register and remove calls
 * rewrite the whole document through dump under privileged mode. As an executable activity, the
 * class offers an empty parameter form through getInputTemplate, and execute reads that form back
 * to register a model.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.Entity;
import com.ixnovia.model.State;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PrivilegedModeSwitcher;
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

public class SimpleModelRegistry implements Registry {

	/**
	 * Each Metadata below annotates one parameter in getInputTemplate, and execute finds the
	 * parameter again by the name of the same Metadata, so the two must stay paired.
	 */
	public static final String MODEL_ID_PARAMETER_LOCATION = "modelId";
	public static final Metadata MODEL_ID_PARAMETER_METADATA = new DefaultMetadata("Model id", "Enter the id of the model.", "", "XY", "Example Org", "", "", "en_US", "", MODEL_ID_PARAMETER_LOCATION);
	public static final String NAME_PARAMETER_LOCATION = "name";
	public static final Metadata NAME_PARAMETER_METADATA = new DefaultMetadata("Name", "Enter the name of the model.", "", "XY", "Example Org", "", "", "en_US", "", NAME_PARAMETER_LOCATION);
	public static final String DESCRIPTION_PARAMETER_LOCATION = "description";
	public static final Metadata DESCRIPTION_PARAMETER_METADATA = new DefaultMetadata("Description", "Enter the description of the model.", "", "XY", "Example Org", "", "", "en_US", "", DESCRIPTION_PARAMETER_LOCATION);
	public static final String STATES_PARAMETER_LOCATION = "states";
	public static final Metadata STATES_PARAMETER_METADATA = new DefaultMetadata("States", "Edit the states of the model.", "", "XY", "Example Org", "", "", "en_US", "", STATES_PARAMETER_LOCATION);

	public static final String SIMPLE_MODELS_XML_PATH = "/.security/SimpleModels.xml";

	/**
	 * Maps model id to SimpleModel in insertion order, which is also the order dump writes them. A
	 * repeated id replaces the model but keeps its place.
	 */
	final Map models = new LinkedHashMap();
	protected RepositoryDocument regDoc;
	private final PrivilegedModeSwitcher pms;

	public SimpleModelRegistry(final PrivilegedModeSwitcher pms, RepositoryHandler session) throws IOException, DirectorException {
		this(pms, session, SIMPLE_MODELS_XML_PATH);
	}

	public SimpleModelRegistry(final PrivilegedModeSwitcher pms, RepositoryHandler session, String path) throws IOException, DirectorException {
		this.pms = pms;
		regDoc = session.getDocument(path);
		// A missing document is created and filled with an empty registry, and construction ends
		// there because there is nothing to read.
		if (regDoc == null) {
			regDoc = session.createDocument(path);
			dump();
			return;
		}
		final DefaultCompositeBuilder builder = new DefaultCompositeBuilder(new ComponentBuilder[] { new SimpleModelActivityBuilder("model") });
		SAXDirector director = new SAXDirector(new InputSource(regDoc.getInputStream()), builder);
		// A document that fails to parse is logged, replaced by a fresh one and parsed again. The
		// models map is still empty at this point, so the rewrite holds only the root element. A
		// second DirectorException propagates.
		try {
			director.construct();
		} catch (DirectorException e) {
			Log.err(e.getCause());
			Log.prn("Resetting simple models registry");
			regDoc = session.createDocument(path);
			dump();
			director = new SAXDirector(new InputSource(regDoc.getInputStream()), builder);
			director.construct();
		}
		// Each model builder becomes a SimpleModel, and the visit continues into every builder's
		// children. Binding each model to this registry makes a later change to its States
		// annotation call register, and so dump.
		builder.accept(new CompositeBuilderVisitor() {

			public Object visit(ComponentBuilder cb, Object data) {
				return null;
			}

			public Object visit(CompositeBuilder cb, Object data) {
				if (cb instanceof SimpleModelActivityBuilder) {
					final SimpleModelActivityBuilder modelBuilder = (SimpleModelActivityBuilder) cb;
					models.put(modelBuilder.getId(), new SimpleModel(SimpleModelRegistry.this, modelBuilder.getId(), modelBuilder.getName(), modelBuilder.getDescription(), modelBuilder.getStates()));
				}
				return cb.acceptChildren(this, data);
			}
		}, null);
	}

	public boolean hasItem(String activityId) {
		return models.containsKey(activityId);
	}

	public Entity getItem(String modelId, Active active) throws NoSuchActivityException {
		if (!models.containsKey(modelId)) {
			throw new NoSuchActivityException(modelId);
		}
		return (Entity) models.get(modelId);
	}

	/**
	 * The model leaves memory before the document is rewritten. If dump fails, the IOException is
	 * rethrown unchecked and the model stays removed.
	 */
	public synchronized void removeItem(String modelId) throws NoSuchActivityException {
		if (!models.containsKey(modelId)) {
			throw new NoSuchActivityException(modelId);
		}
		models.remove(modelId);
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void removeAll() {
		models.clear();
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes each model as a model element holding id, name, description and one state element per
	 * state in getStates order, all escaped. leave runs in finally, so privileged mode is left
	 * even when writing fails.
	 */
	private void dump() throws IOException {
		pms.enter();
		try {
			OutputStreamWriter wr = new OutputStreamWriter(regDoc.getOutputStream(), "UTF-8");
			wr.write("<simple>\n");
			for (Iterator iterator = models.values().iterator(); iterator.hasNext();) {
				SimpleModel model = (SimpleModel) iterator.next();
				wr.write("\t<model>\n");
				wr.write("\t\t<id>" + escapeXml(model.getId()) + "</id>\n");
				wr.write("\t\t<name>" + escapeXml(model.getName()) + "</name>\n");
				wr.write("\t\t<description>" + escapeXml(model.getDescription()) + "</description>\n");
				for (Iterator stateIterator = model.getStates().iterator(); stateIterator.hasNext();) {
					State descriptor = (State) stateIterator.next();
					wr.write("\t\t<state>" + escapeXml(descriptor.getId()) + "</state>\n");
				}
				wr.write("\t</model>\n");
			}
			wr.write("</simple>");
			wr.close();
		} finally {
			pms.leave();
		}
	}

	// Keeps markup characters in stored values from breaking the registry document.
	private static String escapeXml(Object value) {
		// Ampersands are replaced first so those introduced for < and > are not escaped twice; for
		// example, a<b&c becomes a&lt;b&amp;c. A null value becomes the text null.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public Entity[] getItems() {
		return (Entity[]) models.values().toArray(new Entity[models.values().size()]);
	}

	/**
	 * Builds the form execute expects: empty strings for id, name and description and a one-slot
	 * string array for states. Each part is annotated with its Metadata, and all are marshalled as
	 * one data object.
	 */
	public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
		Object aid = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), MODEL_ID_PARAMETER_METADATA);
		Object name = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), NAME_PARAMETER_METADATA);
		Object descr = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), DESCRIPTION_PARAMETER_METADATA);
		Object states = AnnotatedObjectFactory.annotate(MarshallingUtils.newArrayObject(StringObject.class, 1), STATES_PARAMETER_METADATA);

		DataObject params = MarshallingUtils.newDataObject(new Object[] { aid, name, descr, states });
		return MarshallingUtils.createMarshallStream(params);
	}

	/**
	 * Any exception raised in the try is returned as a marshalled throwable instead of being
	 * thrown. That includes the explicit ExecutableActivityException and a ClassCastException from
	 * a mistyped parameter. Only a failure to marshal that throwable escapes, wrapping the
	 * original exception.
	 */
	public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
		try {
			Object unmarshalled = UnmarshallFactory.newInstance().unmarshall(input);
			if (!(unmarshalled instanceof DataObject)) {
				throw new ExecutableActivityException("Invalid input. " + DataObject.class.getName() + " instance expected.");
			}
			DataObject params = (DataObject) unmarshalled;

			StringObject smmid = (StringObject) params.findObject(MODEL_ID_PARAMETER_METADATA.getName());
			StringObject name = (StringObject) params.findObject(NAME_PARAMETER_METADATA.getName());
			StringObject descr = (StringObject) params.findObject(DESCRIPTION_PARAMETER_METADATA.getName());
			ArrayObject statesAO = (ArrayObject) params.findObject(STATES_PARAMETER_METADATA.getName());
			// Each state element is converted to text with toString, in array order.
			String[] states = new String[statesAO.getElements().length];
			for (int i = 0; i < statesAO.getElements().length; i++) {
				states[i] = statesAO.getElement(i).toString();
			}
			register(smmid.toString(), name.toString(), descr.toString(), states);
			return MarshallingUtils.createMarshallStream(AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
		} catch (Exception e) {
			try {
				return handleException(e);
			} catch (MarshallingException ex) {
				throw new ExecutableActivityException(e);
			}
		}
	}

	/**
	 * Accepts only a SimpleModel and stores it by its id, so a repeated id replaces the old model.
	 * A model calls this after its States annotation changes.
	 */
	public void register(Entity entry) {
		if (!(entry instanceof SimpleModel)) {
			throw new IllegalArgumentException("Only " + SimpleModel.class.getName() + " entries accepted.");
		}
		models.put(entry.getId(), entry);
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);

		}
	}

	/**
	 * Builds a model bound to this registry, stores it under smmid in place of any earlier model
	 * with that id, and then persists the whole registry.
	 */
	public synchronized void register(String smmid, String name, String descr, String[] states) {
		SimpleModel model = new SimpleModel(this, smmid, name, descr, states);
		models.put(smmid, model);
		try {
			dump();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs the exception and returns it marshalled as a throwable object for the caller to read.
	 */
	InputStream handleException(Exception e) throws MarshallingException {
		Log.err(e);
		return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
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

	public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return "Simple models";
	}

	public String getDescription() {
		return "Registers the simple model in the container";
	}

	public String getId() {
		return ID;
	}

	public static final String ID = "com.ixnovia.repository.impl.SimpleModelsRegistry";

	public String toString() {
		return getName();
	}

	/**
	 * Reads one model element. Simple builders take its id, name, description and state children;
	 * the getters read the first id, name and description, and every state.
	 */
	public class SimpleModelActivityBuilder extends AbstractSubjectBuilder {

		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String DESCR = "description";
		public static final String STATE = "state";

		public SimpleModelActivityBuilder(String element) {
			super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[] { new SimpleBuilder(ID, false), new SimpleBuilder(NAME, false), new SimpleBuilder(DESCR, false), new SimpleBuilder(STATE, false) }, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[0])));
		}

		String getId() {
			return get(ID, 0).getResult().toString();
		}

		String getName() {
			return get(NAME, 0).getResult().toString();
		}

		String getDescription() {
			return get(DESCR, 0).toString();
		}

		String[] getStates() {
			ComponentBuilder[] cb = get(STATE);
			String[] states = new String[cb.length];
			for (int i = 0; i < cb.length; i++) {
				ComponentBuilder componentBuilder = cb[i];
				states[i] = componentBuilder.toString();
			}
			return states;
		}

		public void endElement(String uri, String localName, String qName) {
		}
	}
}
