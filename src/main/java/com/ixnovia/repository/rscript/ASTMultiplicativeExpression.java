/*
 * Evaluates a multiplicative chain of child nodes using the shared stack. Each child pushes one
 * value, and the values are folded left to right with the multiplication, division or modulo
 * operation chosen by oper, then the result is pushed.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTMultiplicativeExpression extends SimpleNode {

	public ASTMultiplicativeExpression(int id) {
		super(id);
	}

	public ASTMultiplicativeExpression(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public static final short MULTIPLICATION = 1;

	public static final short DIVISION = 2;

	public static final short MODULO = 3;

	/**
	 * One operator covers the whole node: with DIVISION and children a, b, c the result is
	 * div(div(a, b), c).
	 */
	short oper;

	@Override
	public void interpret() throws InterpreterException {
		try {
			int childNum = jjtGetNumChildren();
			Node firstChild = jjtGetChild(0);
			firstChild.interpret();
			if (childNum == 1) {
				return; // we have only one operand there
			}
			Stack stack = Interpreter.getInterpreter().getStack();
			// The first operand's value is popped only when there is a second one to combine it
			// with.
			Object last = stack.pop();
			for (int i = 1; i < childNum; ++i) {
				Node node = jjtGetChild(i);
				node.interpret();
				switch (oper) {
				case MULTIPLICATION:
					last = OperationMatrix.mul(last, stack.pop());
					break;
				case DIVISION:
					last = OperationMatrix.div(last, stack.pop());
					break;
				case MODULO:
					last = OperationMatrix.mod(last, stack.pop());
					break;
				default: {
					assert false;
				}
				}
			}
			// return result value through stack
			stack.push(last);
		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}

}
