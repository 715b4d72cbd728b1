/*
 * Evaluates a chain of equality or inequality comparisons over the child nodes, using the
 * interpreter's shared value stack. Each child pushes one value, and the node folds the values
 * left to right through OperationMatrix, then pushes the single result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTEqualityExpression extends SimpleNode {

	public ASTEqualityExpression(int id) {
		super(id);
	}

	public ASTEqualityExpression(JavaParser p, int id) {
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
	 * When true, every pair in this node's chain is compared with inequality instead of equality.
	 */
	boolean inequality = false;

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
			Object last = stack.pop();
			// Left fold: for children a, b, c the result is equality(equality(a, b), c).
			for (int i = 1; i < childNum; ++i) {
				Node node = jjtGetChild(i);
				node.interpret();
				if (inequality) {
					last = OperationMatrix.inequality(last, stack.pop());
				} else {
					last = OperationMatrix.equality(last, stack.pop());
				}
			}
			// return result value through stack
			stack.push(last);
		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}
}
