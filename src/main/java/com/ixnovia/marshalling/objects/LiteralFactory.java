/*
 * Builds marshalled value objects from literal text, picking the numeric type from a trailing
 * suffix letter and removing that suffix, or a string's outer delimiters, before the text reaches
 * the constructor.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.marshalling.objects.impl.CharObjectImpl;
import com.ixnovia.marshalling.objects.impl.DoubleObjectImpl;
import com.ixnovia.marshalling.objects.impl.FloatObjectImpl;
import com.ixnovia.marshalling.objects.impl.IntegerObjectImpl;
import com.ixnovia.marshalling.objects.impl.LongObjectImpl;
import com.ixnovia.marshalling.objects.impl.NullObjectImpl;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;

public class LiteralFactory {
	public static Object newInteger(String lit) {
		// "42L" becomes LongObjectImpl("42"); text without L or l goes whole to IntegerObjectImpl.
		if (lit.endsWith("L") || lit.endsWith("l")) {
			return new LongObjectImpl(lit.substring(0, lit.length()-1));
		}
		return new IntegerObjectImpl(lit);
	}
	
	public static Object newFloat(String lit) {
		if (lit.endsWith("D") || lit.endsWith("d")) {
			return new DoubleObjectImpl(lit.substring(0, lit.length()-1));
		}
		if (lit.endsWith("F") || lit.endsWith("f")) {
			return new FloatObjectImpl(lit.substring(0, lit.length()-1));
		}
		// Unsuffixed text becomes a float, not a double, so "2.5" yields FloatObjectImpl("2.5").
		return new FloatObjectImpl(lit);
	}

	public static Object newBoolean(String lit) {
		return new BooleanObjectImpl(lit);
	}

	public static Object newCharacter(String lit) {
		return new CharObjectImpl(lit);
	}

	public static Object newString(String lit) {
		// Drops the first and last characters, so "\"ab\"" yields "ab"; input shorter than two
		// characters throws StringIndexOutOfBoundsException.
		return new StringObjectImpl(lit.substring(1, lit.length()-1));
	}

	public static Object newNull() {
		return NullObjectImpl.NULL;
	}
}
