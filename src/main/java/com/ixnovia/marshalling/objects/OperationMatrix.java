/*
 * Evaluates the binary and unary operators of a script language on boxed value objects. Each
 * public static method takes its operands as Object and resolves them to values. It then picks a
 * branch by the runtime wrapper types and returns a new wrapper that holds the result. Every
 * method first replaces an ObjectRef by the object it holds, and then replaces an InputStream by
 * the value that parseStream unmarshals from it, in that order. Results of +, -, *, / and %, and
 * of & and ^, follow Java's binary numeric promotion. Any pairing of types that no branch covers
 * ends in an RScriptException with the message "bad operands".
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.marshalling.objects.impl.ByteObjectImpl;
import com.ixnovia.marshalling.objects.impl.DoubleObjectImpl;
import com.ixnovia.marshalling.objects.impl.FloatObjectImpl;
import com.ixnovia.marshalling.objects.impl.IntegerObjectImpl;
import com.ixnovia.marshalling.objects.impl.LongObjectImpl;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;

import java.io.InputStream;

/**
 * The class holds no fields, so calls share no state and need no order. Every method returns a
 * fresh wrapper rather than changing an operand, and declares Object as its return type, so
 * callers must test the wrapper type of the result themselves. The message "bad operands" is the
 * same everywhere and does not say which operand or type failed.
 */
public class OperationMatrix
{

	/**
	 * Both operands arrive already evaluated as arguments, so no work on the right side can be
	 * skipped here as Java's || would skip it; the method only combines two BooleanObjects. Any
	 * other pairing, including a boolean with a number or a string, throws RScriptException.
	 */
	public static Object conditionalOr(Object o1, Object o2)
			throws RScriptException
	{
		// Unwrapping runs before stream parsing so that an ObjectRef holding an InputStream is
		// resolved and then parsed. A stream whose unmarshalled value is itself an ObjectRef is
		// not unwrapped again, because each check runs only once.
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		// parseStream turns the stream into a wrapper object; if unmarshalling fails the
		// RScriptException leaves this method before any operator is applied.
		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		
		// o2 goes through the same two steps only after o1 is fully resolved, so if o1's stream
		// fails to parse, o2 is never touched.
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}
		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		// Only a BooleanObject on the left is accepted. If o1 is boolean but o2 is not, the inner
		// test fails and control falls through to the throw below rather than returning false.
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			// The boolean is read before o2's type is checked; when o2 turns out not to be
			// boolean, this value is simply discarded.
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				boolean b = b1 || b2;
				// The fully qualified name refers to the same BooleanObjectImpl class that is
				// imported, and a new wrapper is created on every call instead of reusing one.
				return new com.ixnovia.marshalling.objects.impl.BooleanObjectImpl(
						b);
			}
		}

		// Reached for Java null operands as well, because null fails every instanceof test; this
		// method therefore gives this exception rather than a NullPointerException for a null o1
		// or o2.
		throw new RScriptException("bad operands");
	}

	/**
	 * Uses the same resolution and the same boolean-only rule as conditionalOr, but combines with
	 * &&. Because b2 is read before the && is applied, the short-circuit of && has no effect on
	 * which values are fetched.
	 */
	public static Object conditionalAnd(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);

		// The right operand is resolved whether or not the left one is false, so a stream on the
		// right is always read.
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				// Example: true && false gives false; only true with true gives true.
				boolean b = b1 && b2;
				return new com.ixnovia.marshalling.objects.impl.BooleanObjectImpl(
						b);
			}
		}

		// Mixed boolean and non-boolean pairs, and pairs where either side is not a BooleanObject
		// at all, end here.
		throw new RScriptException("bad operands");
	}

	/**
	 * Handles | for booleans and for integer wrappers of the same type only: int with int, short
	 * with short, byte with byte and long with long. A mixed pair such as int | long matches the
	 * o1 branch but fails the inner o2 test and so throws. exclusiveOr and and, by contrast,
	 * accept mixed widths.
	 */
	public static Object inclusiveOr(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		
		// As in the other operators, o2 is resolved after o1 and independently of it.
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				// The non-short-circuit | is used here; with both values already evaluated, the
				// boolean result is the same as with ||.
				boolean b = b1 | b2;
				return new com.ixnovia.marshalling.objects.impl.BooleanObjectImpl(
						b);
			}
		} else if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 12 | 3 is 0b1100 | 0b0011, which gives 15.
				int b = b1 | b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				short b2 = bo2.getShort();
				// Both shorts are promoted to int before the |, so the result is stored as an
				// IntegerObject, not a ShortObject; for (short)-1 and 0 the sign-extended result
				// is int -1.
				int b = b1 | b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				byte b2 = bo2.getByte();
				// Bytes are sign-extended to int first, so (byte)0x80 | 0 gives -128 as an
				// IntegerObject, not 128.
				int b = b1 | b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Only long | long reaches this line, and the result stays 64 bits wide.
				long b = b1 | b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			}
		}

		// Any pairing not listed above ends here, including mixed widths, floats, doubles, strings
		// and null.
		throw new RScriptException("bad operands");
	}

	/**
	 * Applies ^ to two booleans or to any pair drawn from the int, short, byte and long wrappers.
	 * The result is a LongObject whenever either side is a long and an IntegerObject otherwise,
	 * because Java promotes both operands to the wider of int and long before the ^.
	 */
	public static Object exclusiveOr(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				// Boolean ^ is true exactly when the two sides differ: true ^ false is true and
				// true ^ true is false.
				boolean b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.BooleanObjectImpl(
						b);
			}
		} else if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// b1 is sign-extended to long before the ^, so -1 ^ 0L gives -1L with all 64 bits
				// set, not 0xFFFFFFFFL.
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				// Reading the short into an int makes the result an int; the value is
				// sign-extended, so (short)-1 becomes -1.
				int b2 = bo2.getShort();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			// Holding the short operand as an int means every branch below works in int or long
			// and never in short.
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		}
		// This block and the LongObject one below are plain ifs after the else-if chain. Every
		// branch inside returns, so reaching them means no earlier branch produced a result, and
		// they test o1 afresh.
		if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Example: (byte)-1 ^ 0L promotes -1 to long first and gives -1L.
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				int b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		}
		if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// b2 is widened from int to long with its sign, so 0L ^ -1 gives -1L and the
				// result stays a LongObject.
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				long b = b1 ^ b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			}
		}

		// Float and double operands have no branch in this method, so 1.5 ^ 1 ends here, as do
		// strings and null.
		throw new RScriptException("bad operands");
	}

	/**
	 * Uses the same type table as exclusiveOr with & in place of ^. Booleans pair only with
	 * booleans, integer wrappers pair in any combination, and a long on either side yields a
	 * LongObject.
	 */
	public static Object and(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				boolean b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.BooleanObjectImpl(
						b);
			}
		} else if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// The int is sign-extended, so a negative int keeps the long's high bits. -1 &
				// 0x100000000L gives 0x100000000L, while 1 & 0x100000000L gives 0.
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 12 & 10 is 0b1100 & 0b1010, which gives 8.
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				// A byte is sign-extended before masking: 0xFF & (byte)-1 gives 255, because
				// (byte)-1 becomes int -1 with all bits set.
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		}
		// As in exclusiveOr, the byte and long blocks are standalone ifs placed after the else-if
		// chain. They are consulted only when nothing above has returned.
		if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				int b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
						b);
			}
		}
		if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// b2 is widened to long with its sign, so -1L & 5 gives 5L and 0xFFL & -1 gives
				// 255L.
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				long b = b1 & b2;
				return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b);
			}
		}

		// Reached for float, double, string and null operands, and for a boolean paired with a
		// number.
		throw new RScriptException("bad operands");
	}

	/**
	 * Returns a BooleanObject for ==. A StringObject on the left is compared with the text of any
	 * o2. Numbers of any width, including float and double, are compared after Java's numeric
	 * promotion. A boolean matches a boolean or a StringObject, and other pairings throw.
	 */
	public static Object equality(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);

		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);

		// This branch comes before any type test on o2 and accepts any o2. A Java null o2 makes
		// o2.toString() throw NullPointerException instead of RScriptException.
		if (o1 instanceof StringObject) {
			StringObject so1 = (StringObject) o1;
			return new BooleanObjectImpl((so1.equals(o2.toString())));
		}

		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// The int is promoted to long before ==, so 5 == 5L is true.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// The int is converted to float before ==, which can round: 16777217 == 16777216f
				// is true, because 16777217 has no exact float form and rounds to 16777216.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// Every int converts exactly to double, so this comparison never rounds; 3 == 3.0
				// is true.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				// A number compared with a StringObject uses o1's text form, not a parse of the
				// string, so "5" matches only if o1's toString output is the same characters.
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			// The short is kept as an int so that every branch below compares in int, long, float
			// or double.
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Widening keeps the sign, so (short)-1 == -1L is true.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// The byte is read with its sign, so (byte)0xFF compared with int 255 is false,
				// because the byte stands for -1.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// Converting a long to float keeps only 24 significant bits, so 16777217L ==
				// 16777216f is true.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// Converting a long to double keeps 53 significant bits: 9007199254740993L ==
				// 9007199254740992.0 is true, because the long rounds to the double.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// float == float follows IEEE rules: NaN equals nothing, not even itself, and 0.0f
				// == -0.0f is true.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// The float is widened to double exactly, so 0.1f == 0.1 is false. The float's
				// value is 0.100000001490116..., which differs from the double nearest 0.1.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// Doubles compare as exact binary values, so 0.30000000000000004 == 0.3 is false.
				return new BooleanObjectImpl((b1 == b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl((o1.toString().equals(b2)));
			}
		}

		// A Java null o1 reaches this throw; every pairing not listed above, such as a number with
		// a boolean, also ends here.
		throw new RScriptException("bad operands");
	}

	/**
	 * Negates equality's rules for each type pair, with one addition: before any unwrapping, a
	 * NullObject on exactly one side makes the result true at once.
	 */
	public static Object inequality(Object o1, Object o2)
			throws RScriptException
	{
		// These tests run on the raw arguments, before ObjectRef unwrapping and stream parsing. A
		// Java null o1 against a NullObject o2 counts as unequal through the second test. When
		// both sides are NullObject, neither test fires and the pair goes on to the type dispatch
		// below.
		if (o1 instanceof NullObject && !(o2 instanceof NullObject)) {
			return new BooleanObjectImpl(true);
		} else if (o2 instanceof NullObject && !(o1 instanceof NullObject)) {
			return new BooleanObjectImpl(true);
		}
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof StringObject) {
			StringObject so1 = (StringObject) o1;
			// Any o2 is accepted here, and the result is the logical opposite of equality's string
			// branch for the same pair; a Java null o2 throws NullPointerException from toString.
			return new BooleanObjectImpl(!(so1.equals(o2.toString())));
		}

		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			if (o2 instanceof BooleanObject) {
				BooleanObject bo2 = (BooleanObject) o2;
				boolean b2 = bo2.getBoolean();
				// Two booleans differ exactly when one is true and the other false: false != true
				// gives true.
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// NaN makes != true: 1 != Float.NaN holds, following Java's rule that NaN compares
				// unequal to everything.
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Promotion to long makes 5L != 5 false.
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// Double.NaN != Double.NaN is true, the one case where a value counts as unequal
				// to itself.
				return new BooleanObjectImpl((b1 != b2));
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new BooleanObjectImpl(!(o1.toString().equals(b2)));
			}
		}

		// Reached for Java null o1, for a boolean paired with a number, and for any other pairing
		// not listed above.
		throw new RScriptException("bad operands");
	}

	/**
	 * Compares numbers only. Every pair from the int, short, byte, long, float and double wrappers
	 * is accepted after Java's promotion, and the result is a BooleanObject. Booleans, strings and
	 * other types have no branch and throw.
	 */
	public static Object greater(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Example: 3 > 2L promotes 3 to long and gives true.
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// Any comparison with NaN is false, so 1 > Float.NaN and Float.NaN > 1 both give
				// false.
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 > b2));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// The short widens exactly to double, so 1 > 0.5 gives true.
				return new BooleanObjectImpl((b1 > b2));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 > b2));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Both sides stay long, so Long.MAX_VALUE > Long.MAX_VALUE - 1 is true with no
				// loss of precision.
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 > b2));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// The long is rounded to float first: 16777217L > 16777216f is false, because the
				// long becomes 16777216f.
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 > b2));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// The long is converted to double first: 9007199254740992.0 > 9007199254740993L is
				// false, because the long rounds to 9007199254740992.0.
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 > b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 > b2));
			}
		}

		// Reached for booleans, strings, null and any other non-numeric pairing.
		throw new RScriptException("bad operands");
	}

	/**
	 * Mirrors greater with <; the same number-only type table applies, and the same promotion
	 * rules decide precision.
	 */
	public static Object less(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Example: -1 < 0L gives true, because the sign survives widening to long.
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// Infinities order normally, so 1 < Float.POSITIVE_INFINITY is true; only NaN
				// makes the comparison false.
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// b2 is widened to long, so Long.MIN_VALUE < Integer.MIN_VALUE is true without any
				// wraparound.
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// Here b1 is a double and b2 a float: 0.1 < 0.1f is true, because the float's
				// exact value, 0.100000001490116..., lies slightly above 0.1.
				return new BooleanObjectImpl((b1 < b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 < b2));
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Uses >= with the same number-only type table as greater. With NaN on either side the result
	 * is false, so a >= b does not always match the negation of a < b.
	 */
	public static Object greaterOrEqual(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();

		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 4 >= 4 is true and 3 >= 4 is false.
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 >= b2));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 >= b2));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 >= b2));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 >= b2));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// 0.0f >= -0.0 is true, because IEEE comparison treats the two zeros as equal.
				return new BooleanObjectImpl((b1 >= b2));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 >= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 >= b2));
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Uses <= with the same table as the other comparisons; equal values give true, for example 2
	 * <= 2.0 once the 2 is promoted to double.
	 */
	public static Object lessOrEqual(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef)
			o1 = ((ObjectRef) o1).getObject();

		if (o1 instanceof InputStream)
			o1 = parseStream(o1);
		if (o2 instanceof ObjectRef)
			o2 = ((ObjectRef) o2).getObject();
		if (o2 instanceof InputStream)
			o2 = parseStream(o2);
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 <= b2));
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			int b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// (short)-1 <= 0 is true, because the sign survives promotion to int.
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 <= b2));
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			int b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 <= b2));
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// Both sides stay long, so Long.MAX_VALUE <= Long.MAX_VALUE is true with no
				// rounding.
				return new BooleanObjectImpl((b1 <= b2));
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 <= b2));
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Every int converts exactly to double, so only the double's own precision affects
				// this result.
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new BooleanObjectImpl((b1 <= b2));
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new BooleanObjectImpl((b1 <= b2));
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Shifts an int, short, byte or long left operand arithmetically right, keeping its sign. The
	 * distance comes from any NumberObject on the right. The result is an IntegerObject for int,
	 * short and byte and a LongObject for long.
	 */
	public static Object rightShift(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}
		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}
		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		byte b2 = 0;
		// The distance is checked before o1's type, so a non-number o2 throws even when o1 is
		// valid. The test is for NumberObject, not a particular integer wrapper, so only o1's type
		// picks the branch.
		if (!(o2 instanceof NumberObject)) {
			throw new RScriptException("bad operands");
		}
		NumberObject number = (NumberObject) o2;
		// The distance is cut to a byte first: 300 gives 44 and 200 gives -56. Java then keeps
		// only the low 5 bits for an int shift and the low 6 for a long shift, so -56 shifts both
		// an int and a long by 8.
		b2 = number.getNumber().byteValue();

		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			// Example: -16 >> 2 gives -4, because >> copies the sign bit into the vacated
			// positions.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >> b2);
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			// The short is promoted to int before the shift, so the result is computed and
			// returned in 32 bits.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >> b2);
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >> b2);
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			// For a long, -1L >> 63 gives -1L. A distance of 64 keeps only its low 6 bits, which
			// are 0, so it leaves the value unchanged.
			return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b1
					>> b2);
		}

		// Reached when o1 is a float, double, boolean, string or any other non-integer type.
		throw new RScriptException("bad operands");
	}

	/**
	 * Follows the same flow as rightShift with <<. The distance comes from a NumberObject and is
	 * cut to a byte; int-family operands give an IntegerObject and long gives a LongObject.
	 */
	public static Object leftShift(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}
		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		byte b2 = 0;
		// Because the distance is checked first, two strings fail on the distance before o1 is
		// ever examined.
		if (!(o2 instanceof NumberObject)) {
			throw new RScriptException("bad operands");
		}
		NumberObject number = (NumberObject) o2;
		// Masking example: a distance of 33 shifts an int by 33 & 31 = 1, so 1 << 33 gives 2,
		// while 1L << 33 gives 8589934592L.
		b2 = number.getNumber().byteValue();

		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			// Bits shifted past bit 31 are lost without error: 1 << 31 gives Integer.MIN_VALUE,
			// -2147483648.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 << b2);
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 << b2);
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			// A byte is widened to int first, so (byte)64 << 2 gives 256 rather than wrapping
			// within 8 bits.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 << b2);
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			// A long keeps all 64 bits, so 1L << 62 gives 4611686018427387904L.
			return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b1
					<< b2);
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Follows the same flow with >>>, which fills the vacated high bits with zeros. Byte and short
	 * are sign-extended to int before the shift, so a negative byte or short yields a large
	 * positive int rather than a small value.
	 */
	public static Object rightUnsignedShift(Object o1, Object o2)
			throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}
		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		byte b2 = 0;
		if (!(o2 instanceof NumberObject)) {
			throw new RScriptException("bad operands");
		}
		NumberObject number = (NumberObject) o2;
		b2 = number.getNumber().byteValue();

		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			// For a non-negative int, >>> and >> agree: 16 >>> 2 gives 4. They differ when the
			// sign bit is set: -16 >>> 28 gives 15.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >>> b2);
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			// (short)-1 widens to int -1 first, so >>> 16 gives 65535 rather than 0.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >>> b2);
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			// Example: (byte)-1 >>> 4 widens to int -1, or 0xFFFFFFFF, and gives 0x0FFFFFFF =
			// 268435455, not 15.
			return new com.ixnovia.marshalling.objects.impl.IntegerObjectImpl(
					b1 >>> b2);
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			// For a long the zero fill starts at bit 63, so -1L >>> 60 gives 15L.
			return new com.ixnovia.marshalling.objects.impl.LongObjectImpl(b1
					>>> b2);
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Adds numbers or joins text. A StringObject on the left joins with any o2, and a number on
	 * the left joins with a StringObject on the right. Number pairs are added with Java's
	 * promotion. A boolean is accepted only as the right side of a string join.
	 */
	public static Object plus(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}

		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		// This branch is tested before any numeric one and takes any o2, so a string plus 1 and a
		// string plus true both succeed, with each side's text taken from its toString. A Java
		// null o2 throws NullPointerException here.
		if (o1 instanceof StringObject) {
			StringObject so1 = (StringObject) o1;
			return new StringObjectImpl((so1.toString() + o2.toString()));
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Mixing int with long widens to long before adding, so Integer.MAX_VALUE + 1L
				// gives 2147483648L with no overflow.
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// int + int stays 32 bits and wraps: Integer.MAX_VALUE + 1 gives
				// Integer.MIN_VALUE, -2147483648, without an error.
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// The int is converted to float, which can round large values: 16777217 + 0f gives
				// 16777216.0f.
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				// The number side's toString text is used, not a formatted value, so the exact
				// output depends on the wrapper's toString.
				return new StringObjectImpl(o1.toString() + b2);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			// The short is held as a short, but Java promotes it to int or wider in each addition
			// below, so 32767 + 32767 gives 65534 without overflow.
			short b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new StringObjectImpl(o1.toString() + b2);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new StringObjectImpl(o1.toString() + b2);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// b2 is sign-extended to long, so 10L + (-3) gives 7L.
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new LongObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// long + float is computed in float, so large longs lose precision: Long.MAX_VALUE
				// + 0f gives about 9.223372E18f.
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new StringObjectImpl(o1.toString() + b2);
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// float + int is computed in float: 0.5f + 1 gives 1.5f as a FloatObject.
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new StringObjectImpl(o1.toString() + b2);
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// The long is converted to double before adding, so longs above 2^53 may round.
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// The float widens exactly to double, but its own rounding is carried along: 0.1f
				// + 0.0 gives 0.10000000149011612.
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 + b2);
			} else if (o2 instanceof StringObject) {
				StringObject bo2 = (StringObject) o2;
				String b2 = bo2.getString();
				return new StringObjectImpl(o1.toString() + b2);
			}
		}

		// Reached for a boolean or other non-number, non-string left operand, and for a number
		// paired with something other than a number or StringObject.
		throw new RScriptException("bad operands");
	}

	/**
	 * Subtracts with the same promotion table as plus but has no string branch, so a StringObject
	 * on either side ends in RScriptException.
	 */
	public static Object minus(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}

		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// Example: 5 - 7L gives -2L as a LongObject.
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Subtraction wraps like addition: Integer.MIN_VALUE - 1 gives Integer.MAX_VALUE.
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new LongObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Small ints convert exactly to float, so 1.5f - 1 gives 0.5f.
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new DoubleObjectImpl(b1 - b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new DoubleObjectImpl(b1 - b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new DoubleObjectImpl(b1 - b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new DoubleObjectImpl(b1 - b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new DoubleObjectImpl(b1 - b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 - b2);
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Multiplies with the same promotion table as minus. Integer products wrap silently at their
	 * width, and floating products can become Infinity.
	 */
	public static Object mul(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}

		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// int * long is computed in long: 100000 * 100000L gives 10000000000L, which an
				// int product could not hold.
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 65536 * 65536 is 2^32, which wraps to 0 in int; with a long on either
				// side the same product gives 4294967296L.
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				// Short products are computed in int: 300 * 300 gives 90000, larger than any
				// short.
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// long * int wraps at 64 bits: Long.MAX_VALUE * 2 gives -2L.
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new LongObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new DoubleObjectImpl(b1 * b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new DoubleObjectImpl(b1 * b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new DoubleObjectImpl(b1 * b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new DoubleObjectImpl(b1 * b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// A double product beyond Double.MAX_VALUE becomes Infinity rather than throwing.
				return new DoubleObjectImpl(b1 * b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 * b2);
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Divides with the same type table. Integer results truncate toward zero, and integer division
	 * by zero throws ArithmeticException, not RScriptException. A floating divisor of zero gives
	 * Infinity or NaN.
	 */
	public static Object div(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}

		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 7 / 2 gives 3 and -7 / 2 gives -3, because Java truncates toward zero.
				// Integer.MIN_VALUE / -1 overflows back to Integer.MIN_VALUE without an error.
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// With a float divisor the int is converted to float, so 7 / 2f gives 3.5f and 1 /
				// 0f gives Infinity.
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 / b2);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 / b2);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				// Bytes divide in int: (byte)-128 / (byte)-1 gives 128 as an int, a value that
				// does not fit a byte.
				return new IntegerObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 / b2);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// long / int keeps the long width: 10000000000L / 3 gives 3333333333L.
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new LongObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 / b2);
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				// long / float gives a float: 1L / 3f gives about 0.33333334f.
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 / b2);
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new DoubleObjectImpl(b1 / b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new DoubleObjectImpl(b1 / b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new DoubleObjectImpl(b1 / b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new DoubleObjectImpl(b1 / b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new DoubleObjectImpl(b1 / b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// 0.0 / 0.0 gives NaN here, and a nonzero value over 0.0 gives Infinity whose sign
				// follows the operands.
				return new DoubleObjectImpl(b1 / b2);
			}
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Takes the remainder with the same type table as div. The sign of the result follows the
	 * dividend; an integer remainder by zero throws ArithmeticException, while a floating one
	 * gives NaN.
	 */
	public static Object mod(Object o1, Object o2) throws RScriptException
	{
		if (o1 instanceof ObjectRef) {
			o1 = ((ObjectRef) o1).getObject();
		}

		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o2 instanceof ObjectRef) {
			o2 = ((ObjectRef) o2).getObject();
		}

		if (o2 instanceof InputStream) {
			o2 = parseStream(o2);
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Example: 7 % 3 gives 1, -7 % 3 gives -1 and 7 % -3 gives 1, because the sign
				// comes from the left operand.
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				// The floating remainder uses truncating division: 7 % 2.5f gives 2.0f.
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 % b2);
			}
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 % b2);
			}
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// (byte)-7 % 3 gives -1, because the remainder takes the dividend's sign after the
				// byte widens to int.
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new IntegerObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 % b2);
			}
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				// Long.MIN_VALUE % -1 gives 0; only a zero divisor raises ArithmeticException.
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new LongObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 % b2);
			}
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new FloatObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				return new DoubleObjectImpl(b1 % b2);
			}
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			if (o2 instanceof LongObject) {
				LongObject bo2 = (LongObject) o2;
				long b2 = bo2.getLong();
				return new DoubleObjectImpl(b1 % b2);
			} else if (o2 instanceof IntegerObject) {
				IntegerObject bo2 = (IntegerObject) o2;
				int b2 = bo2.getInteger();
				return new DoubleObjectImpl(b1 % b2);
			} else if (o2 instanceof ShortObject) {
				ShortObject bo2 = (ShortObject) o2;
				int b2 = bo2.getShort();
				return new DoubleObjectImpl(b1 % b2);
			} else if (o2 instanceof ByteObject) {
				ByteObject bo2 = (ByteObject) o2;
				int b2 = bo2.getByte();
				return new DoubleObjectImpl(b1 % b2);
			} else if (o2 instanceof FloatObject) {
				FloatObject bo2 = (FloatObject) o2;
				float b2 = bo2.getFloat();
				return new DoubleObjectImpl(b1 % b2);
			} else if (o2 instanceof DoubleObject) {
				DoubleObject bo2 = (DoubleObject) o2;
				double b2 = bo2.getDouble();
				// 5.5 % 2.0 gives 1.5, and x % 0.0 gives NaN rather than an exception.
				return new DoubleObjectImpl(b1 % b2);
			}
		}

		// Reached for strings, booleans, null and any other pairing not covered above.
		throw new RScriptException("bad operands");
	}

	/**
	 * Unary minus. Byte, short and int results are IntegerObjects and long stays long.
	 */
	public static Object minus(Object o) throws RScriptException
	{
		// o1 starts as the argument itself, so a value that is not an ObjectRef skips unwrapping
		// and still reaches the stream check below.
		Object o1 = o;
		if (o instanceof ObjectRef) {
			o1 = ((ObjectRef) o).getObject();
		}
		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o1 instanceof IntegerObject) {
			IntegerObject bo1 = (IntegerObject) o1;
			int b1 = bo1.getInteger();
			// Negating Integer.MIN_VALUE overflows back to itself: -(-2147483648) gives
			// -2147483648.
			return new IntegerObjectImpl(-b1);
		} else if (o1 instanceof ShortObject) {
			ShortObject bo1 = (ShortObject) o1;
			short b1 = bo1.getShort();
			// Negating in int means -(short)-32768 gives 32768, which fits an int though it would
			// not fit a short.
			return new IntegerObjectImpl(-b1);
		} else if (o1 instanceof ByteObject) {
			ByteObject bo1 = (ByteObject) o1;
			byte b1 = bo1.getByte();
			return new IntegerObjectImpl(-b1);
		} else if (o1 instanceof LongObject) {
			LongObject bo1 = (LongObject) o1;
			long b1 = bo1.getLong();
			return new LongObjectImpl(-b1);
		} else if (o1 instanceof FloatObject) {
			FloatObject bo1 = (FloatObject) o1;
			float b1 = bo1.getFloat();
			// Float negation flips the sign bit, so 0.0f becomes -0.0f and NaN stays NaN.
			return new FloatObjectImpl(-b1);
		} else if (o1 instanceof DoubleObject) {
			DoubleObject bo1 = (DoubleObject) o1;
			double b1 = bo1.getDouble();
			return new DoubleObjectImpl(-b1);
		}

		// Strings, booleans and other non-numeric values have no branch and end here.
		throw new RScriptException("bad operands");
	}

	/**
	 * Applies ! to a BooleanObject only. Numbers are not treated as truth values, so negating an
	 * IntegerObject 0 ends in RScriptException.
	 */
	public static Object logicalNegation(Object o) throws RScriptException
	{
		Object o1 = o;
		if (o instanceof ObjectRef) {
			o1 = ((ObjectRef) o).getObject();
		}
		if (o1 instanceof InputStream) {
			o1 = parseStream(o1);
		}
		if (o1 instanceof BooleanObject) {
			BooleanObject bo1 = (BooleanObject) o1;
			boolean b1 = bo1.getBoolean();
			// A new wrapper is returned and the operand object is left as it was.
			return new BooleanObjectImpl(!b1);
		}

		throw new RScriptException("bad operands");
	}

	/**
	 * Applies the bitwise complement ~ to integer wrappers. ~x equals -x - 1, so ~5 gives -6 and
	 * ~0 gives -1.
	 */
	public static Object arithmeticalNegation(Object o) throws RScriptException
	{
		if (o instanceof ObjectRef) {
			o = ((ObjectRef) o).getObject();
		}
		if (o instanceof InputStream) {
			o = parseStream(o);
		}

		if (o instanceof IntegerObject) {
			IntegerObject io = (IntegerObject) o;
			int i = io.getInteger();
			return new IntegerObjectImpl(~i);
		}
		if (o instanceof ShortObject) {
			ShortObject io = (ShortObject) o;
			short i = io.getShort();
			// The short is promoted to int before the ~, so the result is an IntegerObject:
			// ~(short)0 gives int -1.
			return new IntegerObjectImpl(~i);
		}
		if (o instanceof LongObject) {
			LongObject io = (LongObject) o;
			long i = io.getLong();
			// ~ on a long flips all 64 bits: ~0L gives -1L.
			return new LongObjectImpl(~i);
		}
		// Float and double have no branch in this method and fall through to the throw.
		if (o instanceof ByteObject) {
			ByteObject io = (ByteObject) o;
			byte i = io.getByte();
			// The byte is widened to int for the ~ and then cast back, which makes this the only
			// branch in the class that returns a ByteObject. ~(byte)5 gives (byte)-6, and
			// ~(byte)-128 gives 127 with no loss.
			return new ByteObjectImpl((byte) ~i);
		}
		throw new RScriptException("bad operands");
	}

	/**
	 * Converts a stream operand into a wrapper object by creating a fresh unmarshaller on each
	 * call and reading one value from the stream. The stream is not closed here, and the
	 * suppressed resource warning matches that; closing it is left to whoever passed it in.
	 */
	@SuppressWarnings("resource")
	private static Object parseStream(Object o) throws RScriptException
	{
		try {
			// Every caller in this class passes o only after an instanceof InputStream test, so
			// this cast succeeds.
			return UnmarshallFactory.newInstance().unmarshall((InputStream) o);
		} catch (MarshallingException e) {
			// Wrapping the MarshallingException means the operator methods need to declare only
			// RScriptException.
			throw new RScriptException(e);
		}
	}
}
