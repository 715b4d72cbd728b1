/*
 * Evaluates a postfix increment or decrement. The operand is interpreted, and its value, unwrapped
 * from an ObjectRef, is pushed back as the expression result. Only then is increment or decrement
 * called on the popped item, and a Symbol result is written back through the interpreter's
 * updateReference.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Symbol;

import java.util.Stack;

public class ASTPostfixExpression extends SimpleNode {

	public ASTPostfixExpression(int id) {
		super(id);
	}

	public ASTPostfixExpression(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Selects decrement when true, increment otherwise.
	 */
	boolean decrement = false;

	@Override
	public void interpret() throws InterpreterException {
		try {
			Node primNode = jjtGetChild(0);
			primNode.interpret();
			Stack stack = Interpreter.getInterpreter().getStack();
			Object res = stack.pop();

			if (res instanceof ObjectRef) {
				// The result is pushed before increment or decrement runs, which gives the postfix
				// order of read, then change.
				stack.push(((ObjectRef) res).getObject());
			} else {
				stack.push(res);
			}

			if (decrement) {
				// The type check is made on the popped item itself, which may still be the
				// ObjectRef, not on the unwrapped value.
				if (!(res instanceof Decrementable)) {
					throw new InterpreterException(this, "'" + res.toString()
							+ "' value is not decrementable.");
				}
				Object decremented = ((Decrementable) res).decrement();
				if (decremented instanceof Symbol) {
					Interpreter.getInterpreter().updateReference(
							(Symbol) decremented);
				}
			} else {
				if (!(res instanceof Incrementable)) {
					throw new InterpreterException(this, "'" + res.toString()
							+ "' value is not incrementable.");
				}
				Object incremented = ((Incrementable) res).increment();
				if (incremented instanceof Symbol) {
					Interpreter.getInterpreter().updateReference(
							(Symbol) incremented);
				}
			}
		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}
}
