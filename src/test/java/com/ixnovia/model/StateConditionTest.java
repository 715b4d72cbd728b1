/*
 * Parses condition expressions with a StateConditionFactory and probes them against Stamps of the
 * state machine built from the XMI string. Before each test the XMI is parsed by SAX into
 * XMI_1_1_Handler, and the machine is fetched by its xmi.id "sm". The probe helper joins parsing
 * and probing for one condition text and one stamp text. The tests cover wildcards, !, |, &,
 * parentheses, paths through plain and concurrent states, the round trip of a stamp's printed
 * expression, syntax errors, and choosing the factory class through a system property.
 */
package com.ixnovia.model;

import static org.junit.Assert.*;

import com.ixnovia.model.impl.uml.XMI_1_1_Handler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * State conditions parsed by StateConditionFactory and probed against stamps of a small UML
 * state machine loaded from XMI: top = { novy, zarazen (concurrent: {volny, pujceno},
 * {neposkozen, poskozen}), archiv { a1, a2 }, vyrazen }.
 */
public class StateConditionTest {

	/**
	 * zarazen is concurrent with two unnamed regions, r1 and r2, so its stamps and conditions give
	 * one entry per region inside braces, in region order.
	 */
	private static final String XMI =
			"<?xml version='1.0' encoding='UTF-8'?>\n"
			+ "<XMI xmi.version='1.1' xmlns:UML='omg.org/UML/1.4'><XMI.content>\n"
			+ "<UML:Model xmi.id='m' name='Data'><UML:Namespace.ownedElement>\n"
			+ "<UML:StateMachine xmi.id='sm' name='Doc'><UML:StateMachine.top>\n"
			+ "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex>\n"
			+ " <UML:Pseudostate xmi.id='i0' kind='initial'/>\n"
			+ " <UML:SimpleState xmi.id='novy' name='novy'/>\n"
			+ " <UML:CompositeState xmi.id='zarazen' name='zarazen' isConcurrent='true'><UML:CompositeState.subvertex>\n"
			+ "  <UML:CompositeState xmi.id='r1'><UML:CompositeState.subvertex>\n"
			+ "   <UML:SimpleState xmi.id='volny' name='volny'/><UML:SimpleState xmi.id='pujceno' name='pujceno'/>\n"
			+ "  </UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ "  <UML:CompositeState xmi.id='r2'><UML:CompositeState.subvertex>\n"
			+ "   <UML:SimpleState xmi.id='neposkozen' name='neposkozen'/><UML:SimpleState xmi.id='poskozen' name='poskozen'/>\n"
			+ "  </UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ " </UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ " <UML:CompositeState xmi.id='archiv' name='archiv'><UML:CompositeState.subvertex>\n"
			+ "  <UML:SimpleState xmi.id='a1' name='a1'/><UML:SimpleState xmi.id='a2' name='a2'/>\n"
			+ " </UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ " <UML:FinalState xmi.id='vyrazen' name='vyrazen'/>\n"
			+ "</UML:CompositeState.subvertex></UML:CompositeState>\n"
			+ "</UML:StateMachine.top></UML:StateMachine>\n"
			+ "</UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>\n";

	private StateMachine machine;
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own factory,
	 * which all of that test's probes share.
	 */
	private final StateConditionFactory factory = StateConditionFactory.newInstance();

	@Before
	public void loadModel() throws Exception {
		XMI_1_1_Handler handler = new XMI_1_1_Handler();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(XMI.getBytes("UTF-8")), handler);
		// getElement looks elements up by xmi.id, and the cast holds because "sm" is the
		// StateMachine element.
		machine = (StateMachine) handler.getModel().getElement("sm");
	}

	private boolean probe(String condition, String stamp) throws Exception {
		// The stamp text is read against machine, so every state name in it must exist in the XMI.
		return factory.parse(condition).probe(new Stamp(machine, stamp));
	}

	@Test
	public void conditionsProbeStamps() throws Exception {
		// The * accepts any state of the second region, while the first region must be pujceno.
		assertTrue(probe("zarazen/{pujceno,*}", "zarazen/{pujceno,poskozen}"));
		assertFalse(probe("zarazen/{pujceno,*}", "zarazen/{volny,poskozen}"));
		// A stamp in a different top-level state fails at the head of the path.
		assertFalse(probe("zarazen/{pujceno,*}", "novy"));
		assertTrue(probe("*", "novy"));
		assertTrue(probe("!novy", "zarazen/{volny,neposkozen}"));
		assertFalse(probe("!novy", "novy"));
		// The parenthesised alternative needs poskozen in the second region, whatever the first
		// region holds.
		assertTrue(probe("novy | (zarazen/{*,poskozen})", "zarazen/{volny,poskozen}"));
		assertFalse(probe("novy | (zarazen/{*,poskozen})", "zarazen/{volny,neposkozen}"));
		assertTrue(probe("novy | (zarazen/{*,poskozen})", "novy"));
	}

	/** What Stamp.getExpression() prints parses, and probes the stamp of a state with an unknown region. */
	@Test
	public void stampExpressionIsCondition() throws Exception {
		// A stamp built from the single state pujceno knows only region r1, so the other region is
		// printed as *.
		Stamp stamp = new Stamp((State) machine.getModel().getElement("pujceno"));
		StateCondition printed = factory.parse(stamp.getExpression());
		assertEquals("zarazen/{pujceno,*}", printed.getExpression());
		assertTrue(printed.probe(stamp));
		// volny in the first region fails the condition even though the second region is left
		// open.
		assertFalse(printed.probe(new Stamp(machine, "zarazen/{volny,neposkozen}")));
	}

	/** Paths in plain and concurrent states, operators inside regions and on the path head. */
	@Test
	public void pathAndOperatorRules() throws Exception {
		// archiv is a plain composite: its stamp lists the active sub-state in braces, while the
		// condition uses a bare path.
		assertTrue(probe("archiv/a2", "archiv/{a2}"));
		assertFalse(probe("archiv/a2", "archiv/{a1}"));
		// An operator on the path head: the sub-path a1 is matched under whichever alternative
		// fits, here archiv.
		assertTrue(probe("(novy | archiv)/a1", "archiv/{a1}"));
		assertTrue(probe("zarazen", "zarazen/{pujceno,poskozen}"));
		assertTrue(probe("zarazen/{volny | pujceno, !poskozen}", "zarazen/{pujceno,neposkozen}"));
		assertFalse(probe("zarazen/{volny | pujceno, !poskozen}", "zarazen/{pujceno,poskozen}"));
		// Both sides of & are probed against the same stamp, and the negated part rejects volny in
		// the first region.
		assertTrue(probe("zarazen & !(zarazen/{volny,*})", "zarazen/{pujceno,poskozen}"));
		assertFalse(probe("zarazen & !(zarazen/{volny,*})", "zarazen/{volny,poskozen}"));
		// A stamp sits in one top-level state, so & of two different top-level states fails here.
		assertFalse(probe("novy & vyrazen", "vyrazen"));
		// This holds only because & binds tighter than |, so the condition reads as novy | (archiv
		// & vyrazen).
		assertTrue(probe("novy | archiv & vyrazen", "novy"));
		// a sub-state condition on a state that has none
		assertFalse(probe("novy/x", "novy"));
		try {
			// zarazen has two regions, so a condition with three entries makes parse or probe
			// throw a RuntimeException.
			probe("zarazen/{volny,*,poskozen}", "zarazen/{volny,poskozen}");
			fail("a third region accepted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void syntaxErrorsRefused() {
		// In order: an unclosed brace, an empty sub-path, a missing right operand, a missing left
		// operand, empty parentheses, an unmatched closing parenthesis, and the empty string.
		String[] bad = { "zarazen/{pujceno", "zarazen/", "novy |", "& novy", "()", "novy)", "" };
		for (int i = 0; i < bad.length; i++) {
			try {
				factory.parse(bad[i]);
				fail("accepted: " + bad[i]);
			} catch (StateConditionException e) {
				// Every refusal is a StateConditionException whose cause is the parser's
				// ParseException.
				assertTrue(e.getCause() instanceof com.ixnovia.model.condparser.ParseException);
			}
		}
	}

	/** A factory named by the system property; a subclass that changes nothing. */
	public static class NamedFactory extends StateConditionFactory {
	}

	@Test
	public void propertyNamesTheFactoryClass() {
		System.setProperty(StateConditionFactory.STATE_CONDITION_FACTORY_IMPL_KEY, NamedFactory.class.getName());
		try {
			assertTrue(StateConditionFactory.newInstance() instanceof NamedFactory);
		} finally {
			// The property is cleared in finally, so later calls to newInstance get the default
			// factory again.
			System.clearProperty(StateConditionFactory.STATE_CONDITION_FACTORY_IMPL_KEY);
		}
	}
}
