/*
 * Evaluates a prefix decrement. The operand is interpreted and popped, decrement is called on it,
 * and the decremented result is pushed as the expression's value; a Symbol result is also written
 * back through updateReference.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Symbol;

import java.util.Stack;

public class ASTPreDecrementExpression extends SimpleNode {

	public ASTPreDecrementExpression(int id) {
		super(id);
	}

	public ASTPreDecrementExpression(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws InterpreterException {
		try {
			Node postFixNode = jjtGetChild(0);
			postFixNode.interpret();
			Stack stack = Interpreter.getInterpreter().getStack();
			Object res = stack.pop();
			if (!(res instanceof Decrementable)) {
				throw new InterpreterException(this, "'" + res.toString()
						+ "' value is not decrementable.");
			}
			Object decremented = ((Decrementable) res).decrement();
			// Unlike the postfix form, the value pushed is the one after the change, and it is not
			// unwrapped from an ObjectRef.
			stack.push(decremented);
			if (decremented instanceof Symbol) {
				Interpreter.getInterpreter().updateReference(
						(Symbol) decremented);
			}
		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}
}
