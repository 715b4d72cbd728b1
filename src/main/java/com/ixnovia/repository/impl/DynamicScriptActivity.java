/*
 * Exposes an activity whose behavior is a script read from the repository document that execLink
 * points to, with id, name and description handed to the superclass. Activity calls go to a lazily
 * built ClientSideScriptActivityVersion that holds the script text, and rebuild drops it so the
 * next call rereads the document. createStub either reads the script again for a client-side
 * version or returns a server-side version that forwards calls through the given handler.
 * InternalHandler serves such calls by reflection on this class. Each read of the script opens a
 * session on the link and closes it right after.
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
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.db.ClientSideScriptActivityVersion;
import com.ixnovia.repository.impl.db.ServerSideActivityVersion;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.DistributableActivity;
import com.ixnovia.security.DistributableActivityException;
import com.ixnovia.security.ExternalActivity;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class DynamicScriptActivity extends DynamicActivity implements DistributableActivity, ExternalActivity {
  public static final String CLIENT_SIDE_ACTIVITY_VERSION = "com.ixnovia.activity.client_side_version";
  public static final String SERVER_SIDE_ACTIVITY_VERSION = "com.ixnovia.activity.server_side_version";

  /**
   * Link to the script document; openScript opens a new session on it whenever no document is
   * open.
   */
  private final DocumentLink execLink;
  /**
   * Document of the currently open session, or null between reads. openScript and closeScript are
   * paired around each read.
   */
  private transient RepositoryDocument script;

  private ActivityInvocationHandler internalHandler = new InternalHandler();
  /**
   * Built on first use by getDelegate and cleared by rebuild. Being transient, it is null after
   * deserialization.
   */
  private transient ExecutableActivity delegate = null;

  public DynamicScriptActivity(String activity_id, String name, String description, DocumentLink execLink) {
    super(activity_id, name, description);
    this.execLink = execLink;
  }

  public DocumentLink getLink() {
    return execLink;
  }

  /**
   * Clearing the delegate makes the next Activity call read the script document again, which picks
   * up edits.
   */
  public void rebuild() {
    // reset delegate
    delegate = null;
  }

  /**
   * Reads the script and builds the client-side version once. IO, user and role failures become
   * IllegalStateException, and a failure leaves delegate null so the next call retries.
   */
  private ExecutableActivity getDelegate() {
    if (delegate == null) {
      try {
        delegate = new ClientSideScriptActivityVersion(RepositoryUtils.readContent(openScript()), getId(), getName(), getDescription());
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage());
      } catch (NoSuchUserException e) {
        throw new IllegalStateException(e.getMessage());
      } catch (NoSuchRoleException e) {
        throw new IllegalStateException(e.getMessage());
      } finally {
        // Runs even when the read fails. If openScript itself failed, script is still null and
        // closeScript only logs a warning.
        closeScript();
      }
    }
    return delegate;
  }

  /**
   * Reuses the open document if there is one. Otherwise it opens a session on the link with null
   * credentials and takes that session's current document.
   */
  private RepositoryDocument openScript() throws NoSuchUserException, NoSuchRoleException {
    if (this.script != null) {
      return this.script;
    }
    this.script = execLink.createSession(null, null).getCurrentDocument();
    return this.script;
  }

  private void closeScript() {
    if (this.script == null) {
      Log.warn("Script is closed");
      return;
    }
    // Closing the document's repository handler ends the session opened in openScript, and nulling
    // the field lets the next openScript open a new one.
    this.script.getRepositoryHandler().close();
    this.script = null;
  }

  //##########################################################################
  //###                 implementation of Activity interface               ###
  //##########################################################################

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
      if (versionId == null) {
        // A null version id selects the server-side version.
        versionId = DynamicScriptActivity.SERVER_SIDE_ACTIVITY_VERSION;
      }
      // The script is read for every version id, including the server-side one, and the session is
      // closed in the finally block.
      String sc = RepositoryUtils.readContent(openScript());

      if (DynamicScriptActivity.CLIENT_SIDE_ACTIVITY_VERSION.equals(versionId)) {
        return new ClientSideScriptActivityVersion(sc, getId(), getName(), getDescription());
      } else if (DynamicScriptActivity.SERVER_SIDE_ACTIVITY_VERSION.equals(versionId)) {
        // getId, getName and getDescription are not overridden in this class, so unlike the Java
        // activity this branch does not build the delegate.
        return new ServerSideActivityVersion(proxyCallHandler, getId(), getName(), getDescription());
      }
      // Any other version id is rejected after the script has already been read.
      throw new DistributableActivityException("Not supported activity version " + versionId);
    } catch (IOException e) {
      throw new DistributableActivityException(e);
    } catch (NoSuchUserException e) {
      throw new DistributableActivityException(e);
    } catch (NoSuchRoleException e) {
      throw new DistributableActivityException(e);
    } finally {
      closeScript();
    }
  }

  /**
   * Lists the two version ids that createStub accepts, client side first.
   */
  public Metadata[] getVersions() {
    Metadata[] versions = new Metadata[2];
    versions[0] = new DefaultMetadata("client side activity", "todo", "todo", "todo", "todo", "todo", "todo", "todo", "todo", DynamicScriptActivity.CLIENT_SIDE_ACTIVITY_VERSION);
    versions[1] = new DefaultMetadata("server side activity", "todo", "todo", "todo", "todo", "todo", "todo", "todo", "todo", DynamicScriptActivity.SERVER_SIDE_ACTIVITY_VERSION);
    return versions;
  }

  public ActivityInvocationHandler getInvocationHandler() {
    return internalHandler;
  }

  private class InternalHandler implements ActivityInvocationHandler {
    /**
     * target is ignored. The method is found among the public methods of this class by name and
     * exact parameter types, and exceptions it throws arrive wrapped in InvocationTargetException.
     */
    public Object invoke(Active target, String methodName, Class[] argumentClasses, Object[] arguments) throws Throwable {
      /// Invokes the named method on this activity; returned streams are
      /// exposed through a proxy stub.

      Method m = DynamicScriptActivity.class.getMethod(methodName, argumentClasses);
      Object ret = m.invoke(DynamicScriptActivity.this, arguments);
      if (ret instanceof InputStream) {
        // A returned stream is served by a started InputStreamProxy, and the caller gets an
        // InputStreamStub holding the proxy's URI.
        InputStreamProxy isp = new InputStreamProxy((InputStream) ret, 0, "/is");
        isp.start();
        return new InputStreamStub(isp.getURI());
      }
      return ret;
    }
  }

}
