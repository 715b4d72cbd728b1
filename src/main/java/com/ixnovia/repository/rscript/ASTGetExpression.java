/*
 * Looks up a repository document and pushes it onto the shared stack as a document object. With no
 * arguments it yields the current document; otherwise the first argument's string form names the
 * document. Failures are logged and pushed as a throwable object instead of being thrown, so the
 * script receives errors as values.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.util.Stack;

public class ASTGetExpression extends SimpleNode {

	public ASTGetExpression(int id) {
		super(id);
	}

	public ASTGetExpression(JavaParser p, int id) {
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
			Stack stack = Interpreter.getInterpreter().getStack();
			Object[] args = processArguments();

			if (args.length == 0) {
				RepositoryDocument curDoc = RepositoryController.getCurrentDocument();
				Interpreter.getInterpreter().getStack().push(MarshallingUtils.newDocumentObject(curDoc));
				return;
			}

			RepositoryDocument doc = RepositoryController.getDocument(args[0].toString());
			if (doc == null) {
				// A missing document yields the null object, annotated with a message naming the
				// requested document, rather than an error.
				stack.push(AnnotatedObjectFactory.annotate(MarshallingUtils.getNullObject(), 
						MarshallingUtils.newStringObject("Cannot find document "
								+ args[0].toString())));
			} else {
				stack.push(MarshallingUtils.newDocumentObject(doc));
			}

		} catch (RScriptException e) {
			// All three handlers do the same thing, leaving one value on the stack as the success
			// paths do.
			Log.err(e);
			Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(e));
		} catch (IllegalArgumentException e) {
			Log.err(e);
			Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(e));
		} catch (IOException e) {
			Log.err(e);
			Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(e));
		}
	}
}
