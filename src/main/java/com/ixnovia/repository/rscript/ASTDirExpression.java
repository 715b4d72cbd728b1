/*
 * Lists the entries of the current folder and pushes them as an array of document objects,
 * wrapping subfolders as folder objects and other entries as document objects. When an argument is
 * given and the interpreter binds the name visit to an ActivityCall, doCallbacks also calls visit
 * once per entry, in folder order, with the entry and the argument. Failures are logged and pushed
 * as throwable objects.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.Log;

import java.io.IOException;

public class ASTDirExpression extends SimpleNode {
    public ASTDirExpression(int id) {
      super(id);
    }

    public ASTDirExpression(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
      try {
        Object[] args = processArguments();
        if (args.length > 0) {
          // visit is looked up by name, so a script opts into callbacks by defining an activity
          // with that name. If the lookup yields anything else, the argument is ignored and a
          // plain listing is produced.
          Object actcall = Interpreter.getInterpreter().get("visit");
          if (actcall instanceof ActivityCall) {
            doCallbacks((ActivityCall) actcall, args[0]);
            return;
          }
        } 
        
        RepositoryFolder folder = RepositoryController.getCurrentFolder();
        RepositoryDocument[] documents = folder.getDocuments();
        DocumentObject[] docobjs = new DocumentObject[documents.length];
        for (int i = 0; i < documents.length; i++) {
          RepositoryDocument document = documents[i];
          // Folders get a folder object, which still fits the DocumentObject array, so callers can
          // tell folders apart by type.
          if (document instanceof RepositoryFolder)
            docobjs[i] = MarshallingUtils.newFolderObject((RepositoryFolder) document);
          else
            docobjs[i] = MarshallingUtils.newDocumentObject(document);
        }
        // An empty folder yields an array with no elements.
        ArrayObject array = MarshallingUtils.newArrayObject(DocumentObject.class, 1, docobjs);
        Interpreter.getInterpreter().getStack().push(array);
      } catch (IOException ex) {
        Log.err(ex);
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
      } catch (MarshallingException ex) {
        Log.err(ex);
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
      } catch (RScriptException ex) {
        Log.err(ex);
        Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
      }
    }

    private void doCallbacks(ActivityCall actCall, Object data) throws IOException, RScriptException, MarshallingException {
      RepositoryFolder folder = RepositoryController.getCurrentFolder();
      RepositoryDocument[] documents = folder.getDocuments();
      DocumentObject[] docobjs = new DocumentObject[documents.length];
      for (int i = 0; i < documents.length; i++) {
        RepositoryDocument document = documents[i];
        if (document instanceof RepositoryFolder)
          docobjs[i] = MarshallingUtils.newFolderObject((RepositoryFolder) document);
        else
          docobjs[i] = MarshallingUtils.newDocumentObject(document);
        // Each entry is wrapped and passed to visit before the next one is read. If a call fails,
        // the loop stops, no array is pushed, and the exception reaches interpret's handlers
        // instead.
        actCall.call(new Object[] { docobjs[i], data });
      }
      // The same array as the plain listing is pushed after the callbacks, so the command's value
      // does not depend on whether visit ran.
      ArrayObject array = MarshallingUtils.newArrayObject(DocumentObject.class, 1, docobjs);
      Interpreter.getInterpreter().getStack().push(array);
    }
}
