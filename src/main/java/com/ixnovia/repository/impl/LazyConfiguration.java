/*
 * Holds the security configuration of one repository document, loading it on first use from an
 * annotation document attached to that document and writing it back after changes. Reads go
 * through getDelegate, which parses the stored configuration once and caches it. Most setters
 * forward to the cached delegate and then call flush, which writes the delegate as UTF-8 into the
 * annotation document. setDocument must be called before flush or before the first lazy load,
 * because both use the document and the switcher it creates. Every access to the annotation
 * document runs between switcher.enter and switcher.leave.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.impl.DefaultActivityGuard;
import com.ixnovia.security.impl.SecuritySubjectConfigurationImpl;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class LazyConfiguration
  implements RepositoryDocumentConfiguration, Cloneable, Serializable {

  /**
   * Parsed configuration; null means it has not been loaded yet, and getDelegate fills it in. Only
   * SecuritySubjectConfigurationImpl is held, because flush calls its dump method and getDelegate
   * builds it with parse.
   */
  private SecuritySubjectConfigurationImpl delegate;
  private Object id;
  private String path;
  private final boolean isFolder;
  private RepositoryDocument doc;
  /**
   * Annotation document that holds the serialized configuration; it is cached so that later
   * flushes skip the lookup.
   */
  private RepositoryDocument securityDoc;
  /**
   * Created by setDocument from the target document; entered around each read and write of the
   * annotation document.
   */
  private PrivilegedModeSwitcher switcher;
  private Class linkClass = DefaultLinkHandler.class;

  public LazyConfiguration(Object id, String path, boolean isFolder, SecuritySubjectConfiguration delegate) {
    this.id = id;
    this.path = path;
    this.isFolder = isFolder;
    // A null delegate is allowed and means the configuration is loaded lazily from the document.
    if (delegate != null && !(delegate instanceof SecuritySubjectConfigurationImpl)) {
      throw new IllegalArgumentException("Only " +SecuritySubjectConfigurationImpl.class.getName() + " delegates accepted.");
    }
    this.delegate = (SecuritySubjectConfigurationImpl) delegate;
  }

  public LazyConfiguration(Object id, String path, boolean isFolder) {
    // The cast picks the SecuritySubjectConfiguration overload, because a bare null would be
    // ambiguous with the Class constructor.
    this(id, path, isFolder, (SecuritySubjectConfiguration) null);
  }

  public LazyConfiguration(Object id, String path, boolean isFolder, Class linkClass) {
    this(id, path, isFolder);
    setLinkClass(linkClass);
  }

  public void setDocument(RepositoryDocument doc) {
    this.doc = doc;
    // The document must be an AbstractDocument, or the cast throws ClassCastException.
    switcher = ((AbstractDocument) this.doc).createSwitcher();
  }

  /**
   * Serializes the current delegate into the annotation document. It asks for that document with
   * the true flag, while getDelegate asks with false and treats a null result as no stored
   * configuration.
   */
  public void flush() {
    switcher.enter();
    try {
      if (securityDoc == null) {
        securityDoc = doc.getAnnotationDocument("com.ixnovia.repository.security", true);
      }
      Writer writer = new OutputStreamWriter(securityDoc.getOutputStream(), "UTF-8");
      delegate.dump(writer);
      // Closing the writer pushes the encoded UTF-8 output into the document stream before
      // privileged mode is left in finally.
      writer.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      switcher.leave();
    }
  }

  /**
   * On the first call, it reads the annotation document and parses it into a delegate with this
   * configuration's id; later calls return the cached object.
   */
  public SecuritySubjectConfiguration getDelegate() {
    if (delegate == null) {
      if (doc == null) {
        throw new IllegalStateException("Target document not initialized!");
      }
      switcher.enter();
      try {
        // A null result means nothing is stored yet, so an empty configuration with the same id is
        // used.
        securityDoc = doc.getAnnotationDocument("com.ixnovia.repository.security", false);
        if (securityDoc != null) {
          Reader reader = new InputStreamReader(securityDoc.getInputStream(), "UTF-8");
          try {
            delegate = SecuritySubjectConfigurationImpl.parse(reader);
            delegate.setId(id);
          } catch (Exception e) {
            // A parse failure is logged and replaced by an empty configuration, so callers still
            // get a usable object; the next flush then writes that empty configuration over the
            // stored one.
            Log.err("Problem with the security config doc " + securityDoc.getPath(), e);
            delegate = new SecuritySubjectConfigurationImpl(id, null);
          }
          reader.close();
        } else {
          delegate = new SecuritySubjectConfigurationImpl(id, null);
        }

        // persist the configuration whenever activities change
        delegate.addActivityListener(new ActiveConfiguration.ActivityListener() {
          public void onActivityAdded(String aid) {
            // Any activity added to or removed from the delegate is written at once. The listener
            // is attached only to delegates created here, not to one passed to the constructor.
            flush();
          }

          public void onActivityRemoved(String aid) {
            flush();
          }
        });
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        switcher.leave();
      }
    }
    return delegate;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public Class getGuardClass() {
    // The guard class and administrator class are fixed, so their setters throw
    // UnsupportedOperationException.
    return DefaultActivityGuard.class;
  }

  @Override
  public void setGuardClass(Class agc) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setId(Object id) {
    this.id = id;
  }

  @Override
  public Set getActivities() {
    return getDelegate().getActivities();
  }

  @Override
  public Class getAdministratorClass() {
    return LazyDocumentAdministrator.class;
  }

  @Override
  public void setAdministratorClass(Class ac) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Class getLinkClass() {
    return linkClass;
  }

  public void setLinkClass(Class lc) {
    linkClass = lc;
  }

  @Override
  @SneakyThrows
  public Object clone() {
    // Returns a clone of the delegate, not of this lazy wrapper. @SneakyThrows lets a checked
    // exception from clone pass through undeclared.
    return getDelegate().clone();
  }

  @Override
  public String getModelId() {
    return getDelegate().getModelId();
  }

  @Override
  public void setModelId(String model) {
    getDelegate().setModelId(model);
    // The setter persists its change straight away, like the other mutating methods that follow.
    flush();
  }

  @Override
  public Set getConditions() {
    return getDelegate().getConditions();
  }

  @Override
  public void setConditions(Set conditions) {
    getDelegate().setConditions(conditions);
    flush();
  }

  @Override
  public void enableActivity(String actId, String scAlias, boolean enable) throws StateMachineAdministratorException, NoSuchStateCondition {
    getDelegate().enableActivity(actId, scAlias, enable);
    flush();
  }

  @Override
  public void updateCondition(String alias, PriorityCondition pc) throws StateMachineAdministratorException, NoSuchStateCondition, StateConditionException {
    getDelegate().updateCondition(alias, pc);
    flush();
  }

  @Override
  public boolean isActivityEnabled(String actId, String scAlias) throws StateMachineAdministratorException, NoSuchStateCondition {
    return getDelegate().isActivityEnabled(actId, scAlias);
  }

  @Override
  public void associateRole(String role, String actId, String scAlias) throws NoSuchActivityException, NoSuchStateCondition {
    getDelegate().associateRole(role, actId, scAlias);
    flush();
  }

  @Override
  public void dissociateRole(String role, String actId, String scAlias) throws NoSuchActivityException, NoSuchStateCondition {
    getDelegate().dissociateRole(role, actId, scAlias);
    flush();
  }

  @Override
  public Set getRoles(String actId, String scAlias) throws NoSuchActivityException, NoSuchStateCondition {
    return getDelegate().getRoles(actId, scAlias);
  }

  @Override
  public void setOwnerRole(String role, String scAlias) throws NoSuchStateCondition {
    getDelegate().setOwnerRole(role, scAlias);
    flush();
  }

  @Override
  public Map getMetastates() {
    return getDelegate().getMetastates();
  }

  public String getStampExpression() {
    // Always null; this method is not forwarded to the delegate.
    return null;
  }

  @Override
  public void setMetastates(Map mstates) {
    getDelegate().setMetastates(mstates);
    flush();
  }

  @Override
  public String getOwnerRole(String scAlias) throws NoSuchStateCondition {
    return getDelegate().getOwnerRole(scAlias);
  }

  @Override
  public void setStrategy(String actId, StateConditionStrategy strategy, String scAlias) throws NoSuchStateCondition {
    getDelegate().setStrategy(actId, strategy, scAlias);
    flush();
  }

  @Override
  public StateConditionStrategy getStrategy(String actId, String scAlias) throws NoSuchStateCondition {
    return getDelegate().getStrategy(actId, scAlias);
  }

  @Override
  public String getFullPath() {
    return path;
  }

  @Override
  public boolean isFolder() {
    return isFolder;
  }

  @Override
  public void setFullPath(String path) {
    this.path = path;
  }

  @Override
  public void setFolder(boolean isFolder) {
    // isFolder is final and set only in the constructor.
    throw new UnsupportedOperationException("");
  }

  @Override
  public void addActivityListener(ActiveConfiguration.ActivityListener al) {
    getDelegate().addActivityListener(al);
  }

  @Override
  public void removeActivityListener(ActiveConfiguration.ActivityListener al) {
    getDelegate().removeActivityListener(al);
  }

  @Override
  public String getBundleName() {
    return getDelegate().getBundleName();
  }

  @Override
  public void setBundleName(String bundleName) {
    // No flush here or in setStatesBundlePrefix, so these changes stay in memory until some later
    // flush writes the delegate.
    getDelegate().setBundleName(bundleName);
  }

  @Override
  public String getStatesBundlePrefix() {
    return getDelegate().getStatesBundlePrefix();
  }

  @Override
  public void setStatesBundlePrefix(String prefix) {
    getDelegate().setStatesBundlePrefix(prefix);
  }

  /**
   * Drops the cached delegate and reloads it at once from the stored document, which discards
   * changes that have not been flushed.
   */
  public void refresh() {
    this.delegate = null;
    getDelegate();
  }
}
