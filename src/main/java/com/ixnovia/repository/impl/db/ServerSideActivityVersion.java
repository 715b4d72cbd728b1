/*
 * Wraps an ActivityInvocationHandler as an ExecutableActivity. getInputTemplate, execute,
 * requiresInput and producesOutput are each forwarded as handler.invoke, passing the target, the
 * method's name, its parameter types and its arguments. Name, id and description are fixed at
 * construction. Only execute changes its arguments: it swaps the input for a stub of a started
 * stream proxy, and it annotates the target with metadata that carries a stub for an output proxy.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityInvocationHandler;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.messaging.io.InputStreamProxy;
import com.ixnovia.marshalling.messaging.io.InputStreamStub;
import com.ixnovia.marshalling.messaging.io.OutputStreamProxy;
import com.ixnovia.marshalling.messaging.io.OutputStreamStub;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.TableMetadata;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class ServerSideActivityVersion implements ExecutableActivity, Serializable 
{
   private final ActivityInvocationHandler handler;
   private final String name;
   private final String id;
   private final String descr;

   public ServerSideActivityVersion(
         ActivityInvocationHandler handler, 
         String id, String name, String descr)
   {
      this.handler = handler;
      this.name = name;
      this.id = id;
      this.descr = descr;
   }

   public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException
   {
      try 
      {
         // Any Throwable from the handler is wrapped in ExecutableActivityException, including a
         // MarshallingException.
         return (InputStream) handler.invoke(target, "getInputTemplate", 
               new Class[] { Active.class }, new Object[] { target });
      } 
      catch (Throwable throwable) 
      {
         throw new ExecutableActivityException(throwable);
      }
   }

   public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException
   {
      OutputStreamStub oss = null;
      try 
      {
         // expose the input and the script output to the remote side through stream proxies
         InputStreamProxy isp = new InputStreamProxy(input, 0, "/is");
         // The proxy is started before getURI is read, and the stub passed to the handler is built
         // from that URI rather than from the caller's stream.
         isp.start();
         InputStreamStub iss = new InputStreamStub(isp.getURI());
         
         // Script output is proxied from this process's standard output stream.
         OutputStream os = System.out;
         OutputStreamProxy osp = new OutputStreamProxy(os, 0, "/os");
         osp.start();
         oss = new OutputStreamStub(osp.getURI());
 

         HashMap table = new HashMap();
         // The output stub reaches the invoked side only through this table, which travels in the
         // metadata attached to the target.
         table.put("com.ixnovia.activity.script_output_stream", oss);
         
         TableMetadata mtd = new TableMetadata(
               "Target document metadata", "", "", "", "", "", "", "", "", "", table); 
         // The annotated object replaces target, so both the handler's target and the first
         // argument carry the metadata; the second argument is the input stub.
         target = (Active) AnnotatedObjectFactory.annotate(target, mtd);
         return (InputStream) handler.invoke(
               target, "execute", 
               new Class[] { Active.class, InputStream.class },
               new Object[] { target, iss });
      } 
      catch (Throwable throwable) 
      {
         throw new ExecutableActivityException(throwable);
      }
   }

   public boolean requiresInput(Active target)
   {
      
      try 
      {
         // If the handler returns null, unboxing fails, and the resulting exception lands in the
         // catch block below like any other failure.
         return ((Boolean)handler.invoke(target, "requiresInput", 
               new Class[] { Active.class }, new Object[] { target} )).
               booleanValue();
      } 
      catch (Throwable throwable) 
      {
         // These failures are not wrapped like the stream methods' failures: the throwable goes
         // only to Log.err, and the IllegalStateException carries just its message.
         Log.err(throwable);
         throw new IllegalStateException(throwable.getMessage());
      }
   }

   public boolean producesOutput(Active target)
   {
      
      try 
      {
         // Forwarding, unboxing and failure handling are the same as in requiresInput.
         return ((Boolean)handler.invoke(target, "producesOutput", 
               new Class[] { Active.class }, new Object[] { target} )).
               booleanValue();
      } 
      catch (Throwable throwable) 
      {
         Log.err(throwable);
         throw new IllegalStateException(throwable.getMessage());
      }
   }

   public boolean requiresMarshalling()
   {
      return true;
   }

   public ActivityTool getActivityTool(final Component parentComponent, final ActivityEditor activityEditor)
   {
      // The tool comes from the EXECUTE repository activity, so it does not depend on this
      // version's handler or fields.
      return RepositoryDocumentActivity.EXECUTE.getActivityTool(parentComponent, activityEditor);
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return descr;
   }

   public String getId()
   {
      return id;
   }
}
