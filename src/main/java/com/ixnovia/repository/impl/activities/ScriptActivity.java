/*
 * Runs a script stored in a repository document as an executable activity. Each call to
 * getInputTemplate, execute, requiresInput or producesOutput goes through getInterpreter. That
 * method opens a session on the linked document, reads its bytes and builds a fresh Interpreter,
 * so script changes show up on the next call. execute pushes any unmarshalled arguments, runs the
 * script and marshals its returned object. In both template and execute, failures are returned as
 * a marshalled throwable instead of being thrown. The source link is also exposed as an annotation
 * namespace, which can read or replace it.
 */
package com.ixnovia.repository.impl.activities;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.impl.EntityImpl;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.ParseException;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ScriptActivity extends EntityImpl implements ExecutableActivity,
    Serializable {

  /**
   * Rebuilt by every getInterpreter call. Being transient, it is left out when the activity is
   * serialized, while source is kept.
   */
  private transient Interpreter interpreter;
  /**
   * Link to the document that holds the script source; setting the link annotation replaces it.
   */
  private DocumentLink source;
  /**
   * getAnnotation, setAnnotation and getNamespaces all expose the source link under this
   * namespace.
   */
  public static final String DOC_LINK_ANNOTATION_NAMESPACE = "Script link";
  
  public ScriptActivity (AnnotatedListener listener, DocumentLink source, String id,
      String name, String descr) {
    super(listener, id, name, descr);
    this.source = source;
  }

  private Interpreter getInterpreter () throws IOException, ParseException {
    RepositoryHandler session = null;
    try {
      // The session is opened with two null arguments and is closed in finally, even if reading or
      // parsing fails.
      session = source.createSession(null, null);
      RepositoryDocument srcDoc = session.getCurrentDocument();
      byte[] src = RepositoryUtils.readBytes(srcDoc);
      // Reading the source into a byte array gives the interpreter a stream that does not depend
      // on the session, which closes in finally.
      interpreter = new Interpreter(new ByteArrayInputStream(src));
    }
    catch(NoSuchRoleException e) {
      // A missing user or role is rethrown unchecked; the callers catch Exception and turn it into
      // a marshalled error or false.
      throw new RuntimeException(e);
    }
    catch(NoSuchUserException e) {
      throw new RuntimeException(e);
    }
    finally {
      if(session != null)
        session.close();
    }
    return interpreter;
  }
  
  /**
   * Logs the exception and returns it marshalled as a throwable object, so the failure reaches the
   * caller as ordinary output. Only a MarshallingException from this step escapes.
   */
  protected InputStream handleException (Exception e) throws MarshallingException {
    Log.err(e);
    return MarshallingUtils.createMarshallStream(MarshallingUtils
        .newThrowableObject(e));
  }

  public InputStream getInputTemplate(Active target)
      throws ExecutableActivityException {
    try {
      Marshalled args = getInterpreter().getArgumentsTemplate();
      return MarshallingUtils.createMarshallStream(args);
    }
    catch(Exception e) {
      try {
        return handleException(e);
      }
      catch(MarshallingException e1) {
        // If even the error cannot be marshalled, the original exception e is wrapped, not the
        // marshalling failure.
        throw new ExecutableActivityException(e);
      }      
    }
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#execute(com.ixnovia.active.Active, java.io.InputStream)
   */
  public InputStream execute(Active target, InputStream input)
      throws ExecutableActivityException {
    try {
      Interpreter inter = getInterpreter();
      // With a null input no arguments are pushed, and the script runs without any.
      if(input != null) {
        Object args = UnmarshallFactory.newInstance().unmarshall(input);
        inter.pushArguments(args);
      }
      // The script's printed output goes to standard output; only the returned object is sent back
      // to the caller.
      inter.interpret(System.out);
      Marshalled ret = inter.getReturnedObject();
      return MarshallingUtils.createMarshallStream(ret);
    }
    catch(Exception e) {
      try {
        return handleException(e);
      }
      catch(MarshallingException e1) {
        throw new ExecutableActivityException(e);
      } 
    }
  }

  public boolean requiresInput(Active target) {
    try {
      // Answering this parses the script anew. Any read or parse failure is logged and reported as
      // false.
      return getInterpreter().requiresInput();
    }
    catch(Exception e) {
      Log.err(e);
      return false;
    }
  }
  
  public boolean producesOutput(Active target) {
    try {
      return getInterpreter().producesOutput();
    }
    catch(Exception e) {
      Log.err(e);
      return false;
    }
  }
  
  public boolean requiresMarshalling() {
    // Always true, since the template, the result and any error are all marshalled streams.
    return true;
  }

  /* (non-Javadoc)
   * @see com.ixnovia.active.ExecutableActivity#getActivityTool(java.awt.Component, com.ixnovia.active.ActivityEditor)
   */
  public ActivityTool getActivityTool(Component parentComponent,
      ActivityEditor activityEditor) {
    return null;
  }

  public DocumentLink getSource() {
    return source;
  }
  
  public Object getAnnotation(String namespace) {
    // For this namespace the current source link is wrapped in a new DocumentObject on each call;
    // every other namespace goes to the superclass.
    if(DOC_LINK_ANNOTATION_NAMESPACE.equals(namespace))
      return MarshallingUtils.newDocumentObject(source);
    else
      return super.getAnnotation(namespace);
  }
  
  public void setAnnotation(String namespace, Object annotation) {
    if(DOC_LINK_ANNOTATION_NAMESPACE.equals(namespace)) {
      // Anything other than a DocumentObject, including null, is rejected before the link changes.
      if(!(annotation instanceof DocumentObject))
        throw new IllegalArgumentException("Script link annotation namespace accepts document link only.");
      DocumentObject doc = (DocumentObject)annotation;
      this.source = doc.getLink();
    }
    // For the link namespace this runs after source has been updated, so the superclass also
    // stores the annotation.
    super.setAnnotation(namespace, annotation);
  }
  
  public String[] getNamespaces() {
    String[] sup = super.getNamespaces();
    // The array is copied into an ArrayList because the fixed-size list from Arrays.asList rejects
    // add. For example, superclass namespaces {"a"} become {"a", "Script link"}.
    Collection col = new ArrayList(Arrays.asList(sup));
    col.add(DOC_LINK_ANNOTATION_NAMESPACE);
    return (String[])col.toArray(new String[col.size()]);
  }

}
