/*
 * Evaluates an inclusive-or chain over the child nodes. Each child pushes one value on the
 * interpreter's shared stack, and the node pops and folds the values left to right with
 * OperationMatrix.inclusiveOr before pushing the single result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTInclusiveOrExpression extends SimpleNode {

	public ASTInclusiveOrExpression(int id) {
		super(id);
	}

	public ASTInclusiveOrExpression(JavaParser p, int id) {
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
			int childNum = jjtGetNumChildren();
			Node firstChild = jjtGetChild(0);
			firstChild.interpret();
			if (childNum == 1) {
				// A lone child's pushed value is left in place as the result.
				return; // we have only one operand there
			}
			Stack stack = Interpreter.getInterpreter().getStack();
			Object last = stack.pop();
			for (int i = 1; i < childNum; ++i) {
				Node node = jjtGetChild(i);
				node.interpret();
				// For a | b | c this computes inclusiveOr(inclusiveOr(a, b), c).
				last = OperationMatrix.inclusiveOr(last, stack.pop());
			}
			// return result value through stack
			stack.push(last);
		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}
}
