/*
 * Creates a sub-folder in the repository's current folder and pushes the resulting folder object
 * onto the shared stack. The first argument's string form gives the new folder's name, and an
 * optional second boolean argument is passed to createFolder. RScript, argument and I/O errors are
 * logged and pushed as a throwable object instead of propagating.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.Log;

import java.io.IOException;

public class ASTMkDirExpression extends SimpleNode {

	public ASTMkDirExpression(int id) {
		super(id);
	}

	public ASTMkDirExpression(JavaParser p, int id) {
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
			Object[] args = processArguments();
			// At least one argument is required; arguments beyond the second are ignored.
			if (args.length < 1) {
				throw new InterpreterException(this,
						"Bad number of parameters. Path to document expected.");
			}
			boolean getFirst = false;
			if (args.length > 1) {
				// The second argument is cast to BooleanObject, and its value becomes the getFirst
				// flag passed to createFolder.
				getFirst = ((BooleanObject) args[1]).getBoolean();
			}

			// create new sub-folder in current folder
			RepositoryFolder curFolder = RepositoryController
					.getCurrentFolder();
			FolderObject newFolder = MarshallingUtils.newFolderObject(curFolder.createFolder(
					args[0].toString(), getFirst));

			// Push folder onto the stack
			Interpreter.getInterpreter().getStack().push(newFolder);
		} catch (RScriptException e) {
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
