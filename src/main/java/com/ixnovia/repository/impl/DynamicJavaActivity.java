/*
 * Exposes a Java activity whose classes are stored as .class documents in a repository folder.
 * Activity calls go to a lazily built ClientSideJavaActivityVersion, which is given a
 * LocalClassVersionManager that tracks class document modification dates. createStub builds one of
 * two versions. The client-side version pulls class bytes from the server through
 * RemoteClassVersionManager, and the server-side version forwards calls through the given handler.
 * InternalHandler answers such calls by running public methods of this class by reflection, such
 * as getClassResourceDate and getClassResourceStream, and turns returned streams into stubs.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityInvocationHandler;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.messaging.io.InputStreamProxy;
import com.ixnovia.marshalling.messaging.io.InputStreamStub;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.repository.ClassVersionManager;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.db.ClientSideJavaActivityVersion;
import com.ixnovia.repository.impl.db.ServerSideActivityVersion;
import com.ixnovia.security.DistributableActivity;
import com.ixnovia.security.DistributableActivityException;
import com.ixnovia.security.ExternalActivity;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicJavaActivity implements DistributableActivity, ExternalActivity {
  /**
   * Version ids that createStub accepts and getVersions lists.
   */
  public static final String CLIENT_SIDE_ACTIVITY_VERSION = "com.ixnovia.activity.java.client_side_version";
  public static final String SERVER_SIDE_ACTIVITY_VERSION = "com.ixnovia.activity.java.server_side_version";

  public static final String SCRIPT_OUTPUT_STREAM = "com.ixnovia.activity.script_output_stream";
  /**
   * Reflective dispatcher returned by getInvocationHandler, one per activity instance.
   */
  private ActivityInvocationHandler internalHandler = new InternalHandler();

  /**
   * Built on first use by getDelegate. Being transient, it is null again after deserialization and
   * gets rebuilt on demand.
   */
  private transient ExecutableActivity delegate = null;
  /**
   * Folder holding the class documents, where class p.q.Foo lives at p/q/Foo.class.
   */
  private final RepositoryFolder base;
  private final String activityId;
  private final DocumentLink link;

  public DynamicJavaActivity(String activityId, RepositoryFolder base, DocumentLink link) {
    this.activityId = activityId;
    this.base = base;
    this.link = link;
  }

  public DocumentLink getLink() {
    return link;
  }

  public void rebuild() {
    Log.deb("todo: rebuild dynamic java activity");
  }

  /**
   * Builds the client-side version once, using this folder and a local version manager. A failure
   * is logged and rethrown as IllegalStateException carrying only the message, and because
   * delegate stays null the next call tries again.
   */
  private ExecutableActivity getDelegate() {
    if (delegate == null) {
      try {
        delegate = new ClientSideJavaActivityVersion(activityId, base, new LocalClassVersionManager());
      } catch (Exception e) {
        Log.err(e);
        throw new IllegalStateException(e.getMessage());
      }
    }
    return delegate;
  }


  // callback method invoked remotely through the invocation handler
  public Date getClassResourceDate(String className) throws IOException {
    // Turns dots into slashes and appends .class, so p.q.Foo becomes p/q/Foo.class.
    String path = className.replace('.', '/') + ".class";
    RepositoryDocument clsRes = base.getDocument(path);
    // A missing class document throws an unchecked IllegalStateException instead of the declared
    // IOException.
    if (clsRes == null) {
      throw new IllegalStateException("Class resource document " + path + " not found.");
    }
    // RemoteClassVersionManager compares this date against the modification date of its own copy.
    return clsRes.getModificationDate();
  }

  // callback method invoked remotely through the invocation handler
  public InputStream getClassResourceStream(String className) throws IOException {
    String path = className.replace('.', '/') + ".class";
    RepositoryDocument clsRes = base.getDocument(path);
    if (clsRes == null) {
      throw new IllegalStateException("Class resource document " + path + " not found.");
    }
    // When this method is reached through InternalHandler, the stream is served by a proxy and the
    // caller receives a stub instead.
    return clsRes.getInputStream();
  }

  //##########################################################################
  //###                 implementation of Activity interface               ###
  //##########################################################################
  public String getName() {
    // This and each Activity method below forward to the delegate, building it first when needed.
    return getDelegate().getName();
  }

  public String getDescription() {
    return getDelegate().getDescription();
  }

  public String getId() {
    return getDelegate().getId();
  }

  public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
    return getDelegate().getInputTemplate(target);
  }

  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
    return getDelegate().execute(target, input);
  }

  public boolean requiresInput(Active target) {
    return getDelegate().requiresInput(target);
  }

  public boolean producesOutput(Active target) {
    return getDelegate().producesOutput(target);
  }

  public boolean requiresMarshalling() {
    return getDelegate().requiresMarshalling();
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    return getDelegate().getActivityTool(parentComponent, activityEditor);
  }

  //##########################################################################
  //###                 implementation of Distributable interface          ###
  //##########################################################################
  public ExecutableActivity createStub(ActivityInvocationHandler proxyCallHandler, String versionId) throws DistributableActivityException {
    try {
      // A null version id selects the server-side version.
      if (versionId == null) {
        versionId = DynamicJavaActivity.SERVER_SIDE_ACTIVITY_VERSION;
      }
      if (DynamicJavaActivity.CLIENT_SIDE_ACTIVITY_VERSION.equals(versionId)) {
        // Receives no folder here; the remote manager reads and writes class documents in whatever
        // folder it is later given and asks the handler for the server's copies.
        return new ClientSideJavaActivityVersion(activityId, null, new RemoteClassVersionManager(proxyCallHandler));
      } else if (DynamicJavaActivity.SERVER_SIDE_ACTIVITY_VERSION.equals(versionId)) {
        // getId, getName and getDescription go through getDelegate, so this branch builds the
        // local delegate if it is absent.
        return new ServerSideActivityVersion(proxyCallHandler, getId(), getName(), getDescription());
      }
      throw new DistributableActivityException("Not supported activity version " + versionId);
    } catch (Exception e) {
      throw new DistributableActivityException(e);
    }
  }

  /**
   * Lists the two version ids that createStub accepts, client side first.
   */
  public Metadata[] getVersions() {
    Metadata[] versions = new Metadata[2];
    versions[0] = new DefaultMetadata("client side activity", "todo", "todo", "todo", "todo", "todo", "todo", "todo", "todo", DynamicJavaActivity.CLIENT_SIDE_ACTIVITY_VERSION);
    versions[1] = new DefaultMetadata("server side activity", "todo", "todo", "todo", "todo", "todo", "todo", "todo", "todo", DynamicJavaActivity.SERVER_SIDE_ACTIVITY_VERSION);
    return versions;
  }

  public ActivityInvocationHandler getInvocationHandler() {
    return internalHandler;
  }

  private class InternalHandler implements ActivityInvocationHandler {
    /**
     * target is ignored. getMethod finds only public methods, declared or inherited, whose
     * parameter types match argumentClasses exactly, and a lookup failure propagates to the
     * caller.
     */
    public Object invoke(Active target, String methodName, Class[] argumentClasses, Object[] arguments) throws Throwable {
      /// Invokes the named method on this activity; returned streams are
      /// exposed through a proxy stub.

      Method m = DynamicJavaActivity.class.getMethod(methodName, argumentClasses);
      // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException.
      Object ret = m.invoke(DynamicJavaActivity.this, arguments);
      if (ret instanceof InputStream) {
        // A returned stream is served by a started InputStreamProxy, and the caller gets an
        // InputStreamStub holding the proxy's URI instead of the stream itself.
        InputStreamProxy isp = new InputStreamProxy((InputStream) ret, 0, "/is");
        isp.start();
        return new InputStreamStub(isp.getURI());
      }
      return ret;
    }
  }

  //#############################################################################
  //###                HELPER CLASSES                                  ##########
  //#############################################################################

  /**
   * This class is used for ensuring that the latest version of the class is available on the client (local) machine.
   * A callback to the server is not required since the actual activity object is located in local virtual machine.
   */
  private static class LocalClassVersionManager implements ClassVersionManager, Serializable {
    /**
     * Maps a class name to the modification date last seen for it. The map starts empty, so the
     * first check of every class reports it stale.
     */
    private Map lastDates = new HashMap();

    /**
     * Returns false and records the date when the class is new or its document has changed since
     * the last check, and true otherwise. For example, the first call for X at 10:00 gives false
     * and a second call gives true. After the document is saved at 10:05, the next call gives
     * false again.
     */
    public boolean isUpToDate(String className, RepositoryFolder base) {
      try {
        String path = className.replace('.', '/') + ".class";
        RepositoryDocument clsRes = base.getDocument(path);
        if (clsRes == null) {
          throw new IllegalStateException("Class resource document for class " + className + " not found in the folder " + base.getPath());
        }
        Date curDate = clsRes.getModificationDate();
        Date lastDate = (Date) lastDates.get(className);

        // Equal dates count as current, so only a strictly newer document date triggers false.
        if (lastDate == null || lastDate.compareTo(curDate) < 0) {
          lastDates.put(className, curDate);
          return false;
        }
        return true;
      } catch (Exception e) {
        Log.err(e);
        throw new IllegalStateException(e.getMessage());
      }
    }

    public void update(String className, RepositoryFolder base) {
      /// !!! empty implementation !!!
    }
  }

  /**
   * Keeps class documents in a given folder in step with the server's copies, which it reads
   * through the proxy call handler.
   */
  private static class RemoteClassVersionManager implements ClassVersionManager, Serializable {
    private final ActivityInvocationHandler proxyCallHandler;

    public RemoteClassVersionManager(ActivityInvocationHandler proxyCallHandler) {
      this.proxyCallHandler = proxyCallHandler;
    }

    /**
     * A class absent from the folder counts as stale. Otherwise it is current when the local
     * document is at least as new as the server's, so local 10:05 against server 10:00 gives true.
     */
    public boolean isUpToDate(String className, RepositoryFolder base) {
      try {
        String path = className.replace('.', '/') + ".class";
        RepositoryDocument clsRes = base.getDocument(path);
        if (clsRes == null) {
          return false;
        }
        Date localDate = clsRes.getModificationDate();
        // Asks the handler to run getClassResourceDate for this class name, with a null target.
        Date remoteDate = (Date) proxyCallHandler.invoke(null, "getClassResourceDate", new Class[]{String.class}, new Object[]{className});
        if (localDate.compareTo(remoteDate) >= 0) {
          return true;
        }
      } catch (Throwable e) {
        Log.err(e);
        throw new IllegalStateException(e.getMessage());
      }
      // Reached only when the local copy is strictly older than the remote one.
      return false;
    }

    /**
     * Fetches the class bytes through the handler's getClassResourceStream and copies them into a
     * document created at the class path in the given folder.
     */
    public void update(String className, RepositoryFolder base) {
      InputStream is = null;
      try {
        is = (InputStream) proxyCallHandler.invoke(null, "getClassResourceStream", new Class[]{String.class}, new Object[]{className});
      } catch (Throwable throwable) {
        Log.err(throwable);
        throw new IllegalStateException(throwable.getMessage());
      }
      // A null stream fails the update with IllegalStateException, so no document is created.
      if (is != null) {
        String path = className.replace('.', '/') + ".class";
        try {
          RepositoryDocument clsRes = base.createDocument(path);
          OutputStream os = clsRes.getOutputStream();
          Streams.copy(is, os);
        } catch (IOException e) {
          // Failures while creating or writing the document are logged and rethrown as
          // IllegalStateException with only the message.
          Log.err(e);
          throw new IllegalStateException(e.getMessage());
        }
      } else {
        throw new IllegalStateException("Cannot update class resource document.");
      }
    }
  }

}
