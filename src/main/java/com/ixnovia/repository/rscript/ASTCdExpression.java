/*
 * Runs the script's change-directory command, then pushes a document object for the current
 * document. With no argument nothing changes. A document-object argument makes that document's
 * repository handler the current session, registering it by alias if the context group lacks it,
 * and a plain argument is taken as a folder path in the current session. Failures are logged and
 * pushed as throwable objects instead of being thrown, so the script receives the error as the
 * command's value.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.util.Log;

import java.io.IOException;

public class ASTCdExpression extends SimpleNode {
  public ASTCdExpression(int id) {
    super(id);
  }

  public ASTCdExpression(JavaParser p, int id) {
    super(p, id);
  }

  /** Accept the visitor. **/
  public Object jjtAccept(JavaParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public void interpret() throws InterpreterException {
    try {
      Object[] args = processArguments();
      // With no argument the command reports the current location without moving.
      if (args.length == 0) {
        RepositoryDocument curDoc = RepositoryController.getCurrentDocument();
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.newDocumentObject(curDoc));
        return;
      }
      // A document argument may belong to another repository handler; its session is registered
      // under its alias if absent and becomes the current one before its path becomes the current folder.
      if (args[0] instanceof DocumentObject) {
        DocumentObject doc = (DocumentObject) args[0];
        RepositoryHandler session = doc.getDocument().getRepositoryHandler();
        if (RepositoryController.getInstance().getContextGroup().getSession(session.getAlias()) == null) {
          RepositoryController.getInstance().getContextGroup().addSession(session); 
        }
        // The session is fetched back by alias, so a session already registered under that alias
        // is reused instead of the document's own handler.
        RepositoryController.setCurrentSession(RepositoryController.getInstance().getContextGroup().getSession(session.getAlias()));
        RepositoryController.getCurrentSession().setCurrentFolder(doc.getDocument().getPath());
      } else {
        // Any other argument is converted with toString and handed to the controller as the folder
        // to switch to.
        RepositoryController.setCurrentFolder(args[0].toString());
      }
      RepositoryDocument curDoc = RepositoryController.getCurrentDocument();
      Interpreter.getInterpreter().getStack().push(MarshallingUtils.newDocumentObject(curDoc));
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
