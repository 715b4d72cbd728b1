/*
 * Opens a session on the repository that a link document points to, adds it to the controller's
 * context group, and pushes the true object on success. The document is the current one when there
 * is no argument; otherwise it is the first argument, either a document object or a name looked up
 * in the current folder. Two or three further arguments become UserCredentials for the new
 * session; without them the session is created with no credentials. Unsupported argument counts
 * and caught I/O, script, role and user errors are pushed as throwable objects rather than thrown.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.io.IOException;

public class ASTEnterExpression extends SimpleNode {
  public ASTEnterExpression(int id) {
    super(id);
  }

  public ASTEnterExpression(JavaParser p, int id) {
    super(p, id);
  }

  /** Accept the visitor. **/
  public Object jjtAccept(JavaParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public void interpret() throws InterpreterException {
    try {
      Object[] args = processArguments();
      // With no argument, the current document itself must hold the link.
      if (args.length == 0) {
        RepositoryDocument doc = RepositoryController.getCurrentDocument();
        DocumentLink link = doc.resolveAsLink();
        // A document that does not resolve to a link ends the command with an InterpreterException
        // naming its path, rather than a pushed error value.
        if (link == null)
          throw new InterpreterException("Document " + doc.getPath()
              + " does not contain a link");
        // createSession receives null for both parameters here, so no credentials are supplied.
        // addSession gets null and true as its extra arguments in every branch.
        RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, null), null, true);
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.getTrue());
        return;
      }
      if (args.length == 1) {
        // A document object is used directly; any other value is converted with toString and
        // resolved by name in the current folder.
        if (args[0] instanceof DocumentObject) {
          RepositoryDocument doc = ((DocumentObject) args[0]).getDocument();
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, null), null, true);
        } else {
          RepositoryDocument doc = RepositoryController.getCurrentFolder().getDocument(args[0].toString());
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, null), null, true);
        }
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.getTrue());
        return;
      }
      // Exactly two arguments fall through every branch to the unsupported-count error below.
      if (args.length == 3) {
        if (args[0] instanceof DocumentObject) {
          RepositoryDocument doc = ((DocumentObject) args[0]).getDocument();
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          // The second and third arguments are converted with toString and passed in order to the
          // two-string UserCredentials constructor.
          UserCredentials credentials = new UserCredentials(args[1]
              .toString(), args[2].toString());
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, credentials), null, true);
        } else {
          RepositoryDocument doc = RepositoryController.getCurrentFolder().getDocument(args[0].toString());
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          UserCredentials credentials = new UserCredentials(args[1]
              .toString(), args[2].toString());
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, credentials), null, true);
        }
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.getTrue());
        return;
      }
      if (args.length == 4) {
        if (args[0] instanceof DocumentObject) {
          RepositoryDocument doc = ((DocumentObject) args[0]).getDocument();
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          // With four arguments, the three trailing values go in order to the three-string
          // UserCredentials constructor.
          UserCredentials credentials = new UserCredentials(args[1]
              .toString(), args[2].toString(), args[3].toString());
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, credentials), null, true);
        } else {
          RepositoryDocument doc = RepositoryController.getCurrentFolder().getDocument(args[0].toString());
          DocumentLink link = doc.resolveAsLink();
          if (link == null)
            throw new InterpreterException("Document " + doc.getPath()
                + " does not contain a link");
          UserCredentials credentials = new UserCredentials(args[1]
              .toString(), args[2].toString(), args[3].toString());
          RepositoryController.getInstance().getContextGroup().addSession(link.createSession(null, credentials), null, true);
        }
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.getTrue());
        return;
      }
      // This is reached for two arguments or more than four. The message names the count, so five
      // arguments give a message citing 5, and it is pushed rather than thrown.
      ThrowableObject t =
        MarshallingUtils.newThrowableObject(
            new InterpreterException("'enter' statement does not support "
                + args.length + " arguments"));
      Interpreter.getInterpreter().getStack().push(t);
    } catch (IOException ex) {
      Log.err(ex);
      Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
    } catch (RScriptException ex) {
      Log.err(ex);
      Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
    } catch (NoSuchRoleException ex) {
      Log.err(ex);
      Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
    } catch (NoSuchUserException ex) {
      Log.err(ex);
      Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
    }
  }
}
