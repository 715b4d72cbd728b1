/*
 * Runs stored script text through the rscript Interpreter as an executable activity, parsing it
 * into a new interpreter for each query or run. Inputs and results travel as marshalled streams:
 * execute unmarshals the input into interpreter arguments and marshals the returned object back.
 * Most failures come back as a marshalled throwable rather than as an exception. During a run the
 * calling thread is switched to a new session group that holds the target's repository handler,
 * and the previous group is restored in finally.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.TableMetadata;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.ParseException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * Script activity whose code is parsed and interpreted by the
 * repository script interpreter.
 */
public class ClientSideScriptActivityVersion implements ExecutableActivity, Serializable {
	/**
	 * Converted with getBytes(), which uses the JVM's default charset, so non-ASCII script text
	 * depends on that default.
	 */
	private final String script;
	private final String name;
	/**
	 * Argument template cached after the first successful parse; being transient, it is rebuilt
	 * after deserialization.
	 */
	private transient Marshalled template = null;
	private final String id;
	private final String descr;

	public ClientSideScriptActivityVersion(String script, String id, String name, String descr) {
	    this.script = script;
	    this.name = name;
	    this.id = id;
	    this.descr = descr;
	}

	protected InputStream handleException(Exception e) throws MarshallingException {
	    Log.err(e);
	    return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
	}

	/**
	 * Every call parses the script again, so a syntax error appears at each use as ParseException.
	 */
	private Interpreter getInterpreter() throws IOException, ParseException {
	    return new Interpreter(new ByteArrayInputStream(script.getBytes()));
	}
	
	/**
	 * On failure this returns a marshalled throwable stream instead of throwing.
	 * ExecutableActivityException, wrapping the first exception, is raised only if marshalling
	 * that error also fails.
	 */
	public InputStream getInputTemplate(Active target) throws ExecutableActivityException {
	    try {
	        if (template == null)
	            template = getInterpreter().getArgumentsTemplate();
	        return MarshallingUtils.createMarshallStream(template);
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
	
	/**
	 * savedGroup stays null until the thread's group is about to be switched, so finally restores
	 * a group only once a switch may have happened.
	 */
	public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
	    RepositorySessionGroup savedGroup = null;

	    Writer scriptWriter = null;
	    if (target instanceof Annotated) {
	        Object annot = ((Annotated)target).getAnnotation();
	        if (annot instanceof TableMetadata) {
	            // A value under this key that is not an OutputStream raises
	            // IllegalArgumentException outside the try block. It is therefore not marshalled,
	            // and no group switch has happened yet.
	            Object script_os = ((TableMetadata)annot).getObject("com.ixnovia.activity.script_output_stream");
	            if (script_os != null) {
	                if (!(script_os instanceof OutputStream) )
	                    {
	                    System.out.println("Script os:"+script_os);
	                    throw new IllegalArgumentException("Invalid instance for script output stream found in target's metadata");
	                    }
	                scriptWriter = new OutputStreamWriter((OutputStream) script_os);
	            }
	        }
	     }
	    
	    try {
	        // With assertions disabled, a target that is not a RepositoryDocument fails at the
	        // cast with ClassCastException, which the catch below turns into a marshalled error.
	        assert target instanceof RepositoryDocument;
	        RepositoryDocument doc = (RepositoryDocument)target;
	
	        Interpreter ip = getInterpreter();
	
	        // A null input leaves the interpreter with no pushed arguments.
	        if (input != null) {
	            Object args = UnmarshallFactory.newInstance().unmarshall(input);
	            ip.pushArguments(args);
	        }
	        // Marks the target as the current document of its handler before the script runs.
	        doc.getRepositoryHandler().setCurrentDocument(doc);
	        
	        // run the script within its own session group
	
	        RepositorySessionGroup scriptGroup = RepositoryController.getInstance().createGroup(true);
	        // Reads the thread's current group after creating the script group but before
	        // switching to it.
	        savedGroup = RepositoryController.getInstance().getContextGroup();
	        RepositoryController.getInstance().setContextGroup(scriptGroup, Thread.currentThread());
	        
	        // Adds the document's handler to the now-current script group and makes it current
	        // there.
	        RepositoryController.addAndMakeCurrent(doc.getRepositoryHandler());
	        
	        // Without a metadata stream output goes to System.out, flushed after the run.
	        if (scriptWriter!=null) ip.interpret(scriptWriter); else ip.interpret(System.out);
	
	        // The returned object is read before reset is called on the interpreter.
	        Marshalled ret = ip.getReturnedObject();
	        ip.reset();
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
	    finally {
	        // closing the writer also closes the target's script output stream
	        try {
	        	// Closing flushes characters still buffered in the OutputStreamWriter. A close
	        	// failure is only logged, so it cannot replace the result already returned.
	        	if (scriptWriter!= null) 
	        		scriptWriter.close();
	        }
	        catch(IOException e)
	        {
	            Log.err(e);
	        }
	        
	        // Runs even when the script fails, so the thread does not keep the script's group.
	        if (savedGroup!=null)
	        	RepositoryController.getInstance().setContextGroup(savedGroup, Thread.currentThread()); // set saved group as current for this thread again
	    }
	}
	
	/**
	 * A script that fails to parse reports false here instead of throwing; producesOutput behaves
	 * the same way.
	 */
	public boolean requiresInput(Active target) {
	    try {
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
	
	/**
	 * Always true, since inputs and results are exchanged only as marshalled streams.
	 */
	public boolean requiresMarshalling() {
	    return true;
	}
	
	/**
	 * Unmarshals the editor's current input as Marshalled and creates its object factory class
	 * with the no-argument constructor. The factory's default editor, with a SimpleModifier, goes
	 * into a dialog. Any failure becomes IllegalArgumentException holding only the message.
	 */
	public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
	    try {
	        Marshalled args = (Marshalled)UnmarshallFactory.newInstance().unmarshall(activityEditor.getInputData());
	        ObjectFactory factory = (ObjectFactory)args.getObjectFactoryClass().newInstance();
	        return ObjectEditorDialog.newObjectEditorDialog(parentComponent, factory.newDefaultEditor(args, new SimpleModifier()));
	    }
	    catch(Exception e) {
	        Log.err(e);
	        throw new IllegalArgumentException(e.getMessage());
	    }
	}
	
	public String getName() {
	    return name;
	}
	
	public String getDescription() {
	    return descr;
	}
	
	public String getId() {
	    return id;
	}
}
