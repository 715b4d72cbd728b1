/*
 * Appends a random int to a document name, so "doc" and -42 give "doc-42".
 */
package com.ixnovia.repository.impl.bridge;

import java.util.Random;

public class IDGenerator {
	
	private static final Random rnd = new Random();
	
	static Object generateId(String documentName) {
		return documentName+rnd.nextInt();
	}
	
}
