/*
 * Runs a for loop from its child nodes: an optional init, condition and update, followed by the
 * loop body. pushSymbolsStack is called before the init and popSymbolsStack after the loop ends.
 * The condition's value comes off the shared stack, and Break and Continue thrown by the body
 * either leave the loop or move on to the next iteration.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;

import java.util.Stack;

public class ASTForStatement extends SimpleNode {

	public ASTForStatement(int id) {
		super(id);
	}

	public ASTForStatement(JavaParser p, int id) {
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
			Interpreter.getInterpreter().pushSymbolsStack();

			Stack stack = Interpreter.getInterpreter().getStack();
			// Index of the next child to examine. It advances only past parts that are present, so
			// for (;;) body leaves it at 0 and the body is child 0.
			int i = 0;

			Node init = jjtGetChild(i);
			if (!(init instanceof ASTForInit)) {
				init = null;
			} else {
				init.interpret();
				++i;
			}

			Node cond = jjtGetChild(i);
			if (!(cond instanceof ASTExpression)) {
				cond = null;
			} else {
				++i;
			}

			Node update = jjtGetChild(i);
			if (!(update instanceof ASTForUpdate)) {
				update = null;
			} else {
				++i;
			}

			Node statement = jjtGetChild(i);

			do {
				if (cond != null) {
					cond.interpret();
					Object conditionResult = stack.pop();
					if (conditionResult instanceof ObjectRef) {
						conditionResult = ((ObjectRef) conditionResult)
								.getObject();
					}

					// Only a value equal to BooleanObjectImpl.FALSE ends the loop; without a
					// condition the loop runs until the body throws Break.
					if (conditionResult.equals(BooleanObjectImpl.FALSE)) {
						break;
					}
				}

				try {
					statement.interpret(); // execute statement
				} catch (Break b) {
					break;
				} catch (Continue c) {
					// do nothing - just go to another for iteration
				}
				// update statement runs after every iteration and on continue, not on break
				if (update != null) {
					update.interpret();
				}
			} while (true);

			Interpreter.getInterpreter().popSymbolsStack();

		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}

}
