/*
 * Creates a document in the current folder from a path argument and pushes a document object
 * wrapping the new document. An optional second argument supplies the boolean passed to
 * createDocument as getFirst. Repository, argument and I/O errors are logged and pushed as
 * throwable objects, so the script gets them as the command's result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.Log;

import java.io.IOException;

public class ASTCreateExpression extends SimpleNode {
    public ASTCreateExpression(int id) {
      super(id);
    }

    public ASTCreateExpression(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        try {
            Object[] args = processArguments();
            // With no argument the command throws instead of pushing an error object, unlike the
            // failures caught below.
            if (args.length < 1)
                throw new InterpreterException(this, "Bad number of parameters. Path to document expected.");
            boolean getFirst = false;
            if (args.length > 1) {
                // The second argument must be a BooleanObject for this cast, and any arguments
                // past the second are ignored.
                getFirst = ((BooleanObject) args[1]).getBoolean();
            }
            RepositoryFolder curFolder = RepositoryController.getCurrentFolder();
            DocumentObject newDoc =
                MarshallingUtils.newDocumentObject(
                        curFolder.createDocument(args[0].toString(), getFirst));
            Interpreter.getInterpreter().getStack().push(newDoc);
        } catch (RScriptException ex) {
            Log.err(ex);
            Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
        } catch (IllegalArgumentException ex) {
            Log.err(ex);
            Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
        } catch (IOException ex) {
            Log.err(ex);
            Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
        }
    }

}
