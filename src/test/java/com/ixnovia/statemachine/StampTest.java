/*
 * Checks Stamp objects built from a state of a state machine model read from an XMI file. JUnit 3
 * makes a new instance for each test method, so the constructor parses the file again before each
 * test.
 */
package com.ixnovia.statemachine;

import com.ixnovia.model.Stamp;
import com.ixnovia.model.State;
import com.ixnovia.model.impl.uml.XMI_1_1_Handler;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

public class StampTest extends TestCase {

	com.ixnovia.model.StateMachine model;

	public StampTest() throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();

		XMI_1_1_Handler handler = new XMI_1_1_Handler();

		// The path is relative to the working directory, so the tests must run from a directory
		// that contains .settings/xmi; otherwise the constructor throws.
		parser.parse(new FileInputStream(".settings/xmi/Document.xml"), handler);

		model = (com.ixnovia.model.StateMachine) handler.getModel().getElement("_3528068d_1091195371626_440068_705");
	}

	public void testGetExpression() {
		State s = (State) model.getModel().getElement("_3528068d_1091195538579_562804_811");
		Stamp st = new Stamp(s);
		String expr = st.getExpression();
		assertEquals("zarazen/{pujceno,*}", expr);
	}

	/**
	 * The stamp is built from a nested state but is rooted at a different top state. Following
	 * first sub-stamps down three levels returns to the original state, and the middle level also
	 * holds an unknown sibling.
	 */
	public void testStateArgConstructor() {
		State s = (State) model.getModel().getElement("_3528068d_1091195538579_562804_811");
		Stamp st = new Stamp(s);
		assertEquals("_3528068d_1091196817798_815147_1130", st.getStateId());
		Stamp[] sst = st.getSubStamps();
		assertEquals(1, sst.length);
		assertEquals("_3528068d_1091195490673_720510_773", sst[0].getStateId());
		st = sst[0];
		sst = st.getSubStamps();
		assertEquals(2, sst.length);
		assertEquals("_3528068d_1091195489907_925106_768", sst[0].getStateId());
		assertTrue(sst[1].isUnknown());
		st = sst[0];
		sst = st.getSubStamps();
		assertEquals(1, sst.length);
		assertEquals("_3528068d_1091195538579_562804_811", sst[0].getStateId());
	}
}
