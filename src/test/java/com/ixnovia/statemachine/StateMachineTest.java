/*
 * Builds a document lifecycle in XMI from the signal, region and transition helpers, and registers
 * it through the UML model registry's marshalled input template, as the Commander does. It then
 * drives the lifecycle on /docs/contract.txt by firing transitions by name. prepare writes the
 * model and a fake diagram into a fresh local repository, registers them as MACHINE and sets that
 * model on the document; each test starts with it. Results are read from the stamp expression,
 * from DispatchStatus and from its event log. Two tests close and reopen the session to check that
 * stamps, registrations and an unset model are kept on disk.
 */
package com.ixnovia.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.DispatchEvent;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NotAllowedActivity;
import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.statemachine.impl.UMLModelRegistry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A document lifecycle modelled in XMI 1.1, registered through the repository's UML model
 * registry, set on a document and driven by its transition activities.
 */
public class StateMachineTest {

	/**
	 * A fresh folder per test, so each prepare starts with no registered models.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The package name and the machine name of the XMI joined with a dot, the form the registry
	 * and setMachineModel take.
	 */
	static final String MACHINE = "workflow.Lifecycle";

	/**
	 * draft --submit--> review, a concurrent state whose regions legal and tech each end in a final
	 * state; the completion transition (no trigger) leads to approved, publish [true] to published,
	 * archive to the final state archived; reject [false] would lead from review back to draft.
	 */
	static final String XMI = "<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<XMI xmi.version='1.1' xmlns:UML='omg.org/UML/1.4'><XMI.content>\n"
			+ "<UML:Model xmi.id='m' name='Docs'><UML:Namespace.ownedElement>\n"
			+ "<UML:Package xmi.id='p' name='workflow'><UML:Namespace.ownedElement>\n"
			+ signal("submit") + signal("approveLegal") + signal("approveTech") + signal("publish")
			+ signal("archive") + signal("reject")
			+ "<UML:StateMachine xmi.id='sm' name='Lifecycle'><UML:StateMachine.top>\n"
			+ "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex>\n"
			+ "<UML:Pseudostate xmi.id='i0' kind='initial'/>\n"
			+ "<UML:SimpleState xmi.id='draft' name='draft'/>\n"
			+ "<UML:CompositeState xmi.id='review' name='review' isConcurrent='true'><UML:CompositeState.subvertex>\n"
			+ region("legal") + region("tech")
			+ "</UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ "<UML:SimpleState xmi.id='approved' name='approved'/>\n"
			+ "<UML:SimpleState xmi.id='published' name='published'/>\n"
			+ "<UML:FinalState xmi.id='archived' name='archived'/>\n"
			+ "</UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ "</UML:StateMachine.top><UML:StateMachine.transitions>\n"
			+ transition("i0", "draft", null, null)
			+ transition("draft", "review", "submit", null)
			+ transition("review", "draft", "reject", "boolean ok() { return false; }")
			+ transition("legal_i", "legalPending", null, null)
			+ transition("legalPending", "legalDone", "approveLegal", null)
			+ transition("tech_i", "techPending", null, null)
			+ transition("techPending", "techDone", "approveTech", null)
			+ transition("review", "approved", null, null)
			+ transition("approved", "published", "publish", "boolean ok() { return true; }")
			+ transition("published", "archived", "archive", null)
			+ "</UML:StateMachine.transitions></UML:StateMachine>\n"
			+ "</UML:Namespace.ownedElement></UML:Package>\n"
			+ "</UML:Namespace.ownedElement></UML:Model>\n"
			+ "</XMI.content></XMI>\n";

	/**
	 * Emits a signal sig_name and a signal event ev_name that refers to it; transition triggers
	 * point at the ev_ id, so the same name must reach both helpers.
	 */
	static String signal(String name) {
		return "<UML:Signal xmi.id='sig_" + name + "' name='" + name + "'/>\n"
				+ "<UML:SignalEvent xmi.id='ev_" + name + "' name='" + name + "'><UML:SignalEvent.signal>"
				+ "<UML:Signal xmi.idref='sig_" + name + "'/></UML:SignalEvent.signal></UML:SignalEvent>\n";
	}

	/**
	 * A region with initial name_i, simple namePending and final nameDone; the transitions in XMI
	 * use these ids, for example legal_i to legalPending.
	 */
	static String region(String name) {
		return "<UML:CompositeState xmi.id='" + name + "' name='" + name + "'><UML:CompositeState.subvertex>"
				+ "<UML:Pseudostate xmi.id='" + name + "_i' kind='initial'/>"
				+ "<UML:SimpleState xmi.id='" + name + "Pending' name='" + name + "Pending'/>"
				+ "<UML:FinalState xmi.id='" + name + "Done' name='" + name + "Done'/>"
				+ "</UML:CompositeState.subvertex></UML:CompositeState>\n";
	}

	/**
	 * It has no initializer, so the static XMI field above can use it during class initialization;
	 * from its default 0 the transitions there become t1 to t10 in order.
	 */
	static int ids;

	/**
	 * The guard goes into a single-quoted XML attribute in the rscript language. For the third
	 * call, reject's, the ids are t3, t3_g and t3_e.
	 */
	static String transition(String src, String trg, String trigger, String guard) {
		String id = "t" + (++ids);
		return "<UML:Transition xmi.id='" + id + "'>"
				+ "<UML:Transition.source><UML:StateVertex xmi.idref='" + src + "'/></UML:Transition.source>"
				+ "<UML:Transition.target><UML:StateVertex xmi.idref='" + trg + "'/></UML:Transition.target>"
				+ (trigger == null ? "" : "<UML:Transition.trigger><UML:SignalEvent xmi.idref='ev_" + trigger
						+ "'/></UML:Transition.trigger>")
				+ (guard == null ? "" : "<UML:Transition.guard><UML:Guard xmi.id='" + id + "_g'><UML:Guard.expression>"
						+ "<UML:BooleanExpression xmi.id='" + id + "_e' language='rscript' body='" + guard + "'/>"
						+ "</UML:Guard.expression></UML:Guard></UML:Transition.guard>")
				+ "</UML:Transition>\n";
	}

	static RepositoryHandler open(File root) throws Exception {
		Properties props = new Properties();
		props.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
		props.setProperty("com.ixnovia.repository.local.root", root.getAbsolutePath());
		// Only the handler class and root are set, so the session opens with no login and no
		// forced security.
		return new PropertiesLinkHandler(props).createSession(null, null);
	}

	/**
	 * The stream is closed before the document is returned, so later registration or reads see the
	 * complete text.
	 */
	static RepositoryDocument write(RepositoryHandler session, String path, String text) throws Exception {
		RepositoryDocument doc = session.createDocument(path, true);
		OutputStream out = doc.getOutputStream();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return doc;
	}

	/**
	 * Runs the registry the way the Commander does: its input template filled in, marshalled, and
	 * the marshalled result read back.
	 */
	static Object register(RepositoryHandler session, String path, String machine, RepositoryDocument diagram)
			throws Exception {
		// With no linked XMI document, only the path locates the model.
		return register(session, path, null, machine, diagram);
	}

	/** With an empty path, the XMI document is the linked one. */
	static Object register(RepositoryHandler session, String path, RepositoryDocument xmi, String machine,
			RepositoryDocument diagram) throws Exception {
		Registry reg = session.getSecurityAdministrator().getModelRegistry(UMLModelRegistry.ID);
		// Starts from the registry's own input template, so the named items below must already
		// exist in it.
		DataObject input = (DataObject) UnmarshallFactory.newInstance().unmarshall(reg.getInputTemplate(null));
		set(input, "UML model path", MarshallingUtils.newStringObject(path));
		// The link item is filled only when an XMI document is given; otherwise the template's
		// item is kept.
		if (xmi != null) set(input, "UML model link", MarshallingUtils.newDocumentObject(xmi.createDocumentLink()));
		set(input, "State machine name", MarshallingUtils.newStringObject(machine));
		set(input, "Diagram image link", MarshallingUtils.newDocumentObject(diagram.createDocumentLink()));
		// The registry answers with a marshalled stream: a BooleanObject on success, a
		// ThrowableObject on failure, as the tests show.
		InputStream out = reg.execute(null, MarshallingUtils.createMarshallStream(input));
		return UnmarshallFactory.newInstance().unmarshall(out);
	}

	static void assertRegistered(Object result) {
		// Prints the result on failure, so a returned ThrowableObject shows its text.
		assertTrue(String.valueOf(result), result instanceof BooleanObject && ((BooleanObject) result).getBoolean());
	}

	static void set(DataObject data, String name, Object value) throws Exception {
		// The item is located by name and then its position is found by identity, because
		// setObject replaces by index.
		Object old = data.findObject(name);
		Object[] items = data.getData();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == old) {
				// The new value goes through AnnotatedObjectFactory.adopt together with the
				// template item it replaces.
				data.setObject(i, AnnotatedObjectFactory.adopt(value, old));
				return;
			}
		}
		// Reached when no item of the template is the object found for the name.
		throw new AssertionError(name + " not in the template");
	}

	static DispatchStatus fire(RepositoryDocument doc, String transition) throws Exception {
		// Running a transition activity returns an array of statuses, and only the first is used.
		DispatchStatus[] st = (DispatchStatus[]) doc.getTransition(transition).run(doc, null);
		return st[0];
	}

	/** The texts of the log's events of the given class. */
	static List events(DispatchStatus st, Class eventClass) {
		// isInstance also matches subclasses of eventClass, and each event contributes its
		// toString text.
		List texts = new ArrayList();
		DispatchEvent[] events = st.getLog().getEvents();
		for (int i = 0; i < events.length; i++) {
			if (eventClass.isInstance(events[i])) texts.add(events[i].toString());
		}
		return texts;
	}

	/**
	 * Both fields are replaced when a test reopens the repository, so helpers always use the
	 * latest session.
	 */
	RepositoryHandler session;
	File root;

	/** A repository holding the model, registered as MACHINE, and a document running it. */
	RepositoryDocument prepare() throws Exception {
		root = tmp.newFolder("repo");
		session = open(root);
		write(session, "/models/lifecycle.xmi", XMI);
		RepositoryDocument diagram = write(session, "/models/lifecycle.png", "png");
		// The model is registered by its absolute path on disk, after it has been written through
		// the repository.
		Object res = register(session, new File(root, "models/lifecycle.xmi").getAbsolutePath(), MACHINE, diagram);
		assertRegistered(res);
		RepositoryDocument doc = write(session, "/docs/contract.txt", "text");
		// Setting the model runs the initial transition i0 to draft.
		doc.getSecurityAdministrator().setMachineModel(MACHINE);
		return doc;
	}

	@Test
	public void lifecycleFollowsTransitionsAndPersists() throws Exception {
		RepositoryDocument doc = prepare();
		assertEquals("draft", doc.getStamp().getExpression());
		DispatchStatus st = fire(doc, "submit");
		assertTrue(st.isDispatched());
		// the log names the state reached (names not in the bundle come out as !name!)
		List success = events(st, TransitionSuccessEvent.class);
		assertEquals(1, success.size());
		// Only the ending is compared, since the log text starts with wording from the bundle.
		assertTrue(success.toString(), ((String) success.get(0)).endsWith("the current state is !review!/{!legalPending!,!techPending!}."));
		// A concurrent state shows as its name followed by the active state of each region in
		// braces, legal before tech as declared.
		assertEquals("review/{legalPending,techPending}", doc.getStamp().getExpression());
		assertTrue(fire(doc, "approveLegal").isDispatched());
		// Legal has reached its final state while tech is still pending, so review does not
		// complete yet.
		assertEquals("review/{legalDone,techPending}", doc.getStamp().getExpression());
		session.close();

		// reopened in the middle of the concurrent state: the finished region is remembered, so
		// finishing the other one completes it
		session = open(root);
		doc = session.getDocument("/docs/contract.txt");
		// The stamp read after reopening shows the concurrent state kept on disk, region by
		// region.
		assertEquals("review/{legalDone,techPending}", doc.getStamp().getExpression());
		// the diagram as the security dialog shows it
		DocumentLink image = ((DocumentObject) doc.getMachineModel().getAnnotation("diagram image link")).getLink();
		// The link opens its own session whose current document is the diagram, whose bytes are
		// "png".
		InputStream in = image.createSession(null, null).getCurrentDocument().getInputStream();
		assertEquals("png", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		// Once tech also reaches its final state both regions are done, so the completion
		// transition review to approved fires within the same dispatch.
		assertTrue(fire(doc, "approveTech").isDispatched());
		assertEquals("approved", doc.getStamp().getExpression());
		assertTrue(fire(doc, "publish").isDispatched());
		assertTrue(fire(doc, "archive").isDispatched());
		assertEquals("archived", doc.getStamp().getExpression());
		// Archived is a final state of the top machine, so the document reports itself finished.
		assertTrue(doc.isFinished());
		session.close();
		// A third session checks that the final state persisted.
		assertEquals("archived", open(root).getDocument("/docs/contract.txt").getStamp().getExpression());
	}

	@Test
	public void falseGuardAndMissingTriggerLeaveTheStamp() throws Exception {
		RepositoryDocument doc = prepare();
		fire(doc, "submit");
		// reject's guard is false: nothing moves; the states below review have no reject trigger
		DispatchStatus st = fire(doc, "reject");
		// Not dispatched, and the log holds one guard failure plus a no-trigger event for each
		// region substate that has no reject transition.
		assertFalse(st.isDispatched());
		assertEquals(Arrays.asList("The guard boolean ok() { return false; } does not allow !reject!()."),
				events(st, GuardFailedEvent.class));
		List noTrigger = events(st, NoTriggerFound.class);
		assertTrue(noTrigger.toString(), noTrigger.contains(
				"No transition is triggered by reject() in the state !review!/{!legalPending!,*}."));
		assertEquals("review/{legalPending,techPending}", doc.getStamp().getExpression());
		// a transition whose source is not active is refused before any dispatch
		try {
			// The source of publish, approved, is not active, so the run fails before dispatch
			// with NotAllowedActivity as the cause.
			fire(doc, "publish");
			fail("publish is not available in review");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NotAllowedActivity);
		}
		assertEquals("review/{legalPending,techPending}", doc.getStamp().getExpression());
	}

	@Test
	public void badModelsAreRefusedAndModelsCanBeUnset() throws Exception {
		RepositoryDocument doc = prepare();
		RepositoryDocument diagram = session.getDocument("/models/lifecycle.png");
		String xmi = new File(root, "models/lifecycle.xmi").getAbsolutePath();
		// an unknown machine or a missing file comes back as a marshalled throwable, not registered
		assertTrue(register(session, xmi, "workflow.Missing", diagram) instanceof ThrowableObject);
		assertTrue(register(session, xmi + ".gone", "workflow.Other", diagram) instanceof ThrowableObject);
		assertEquals(Arrays.asList(MACHINE), Arrays.asList(session.getSecurityAdministrator().getModels()));
		// A failed registration leaves no model file under .security/models.
		assertFalse(new File(root, ".security/models/workflow.Missing.model").exists());
		try {
			// Setting an unknown model throws NoSuchModelExeption and keeps the current model and
			// stamp.
			doc.getSecurityAdministrator().setMachineModel("workflow.Missing");
			fail();
		} catch (NoSuchModelExeption e) {
			assertEquals("draft", doc.getStamp().getExpression());
		}
		// A null model removes both the stamp and the document's transitions.
		doc.getSecurityAdministrator().setMachineModel(null);
		assertNull(doc.getStamp());
		assertTrue(doc.getTransitions().isEmpty());
		session.close();

		// the registration outlives the session; the unset model too
		session = open(root);
		assertEquals(Arrays.asList(MACHINE), Arrays.asList(session.getSecurityAdministrator().getModels()));
		assertNull(session.getDocument("/docs/contract.txt").getStamp());
		// After unregistering, setting the model by name fails even though the XMI file is still
		// there.
		session.getSecurityAdministrator().unregisterModel(MACHINE);
		assertEquals(0, session.getSecurityAdministrator().getModels().length);
		try {
			session.getDocument("/docs/contract.txt").getSecurityAdministrator().setMachineModel(MACHINE);
			fail();
		} catch (NoSuchModelExeption e) {
		}

		// registered again by a link to the XMI document instead of a path
		Object res = register(session, "", session.getDocument("/models/lifecycle.xmi"), MACHINE,
				session.getDocument("/models/lifecycle.png"));
		assertRegistered(res);
		doc = session.getDocument("/docs/contract.txt");
		doc.getSecurityAdministrator().setMachineModel(MACHINE);
		// Setting the model again starts the document over from the initial state draft.
		assertEquals("draft", doc.getStamp().getExpression());
	}
}
