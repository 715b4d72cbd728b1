package com.ixnovia.repository.util;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.NoDataException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionRuleIterator;
import com.ixnovia.repository.commander.ActivityInputTemplateEditor;
import com.ixnovia.repository.impl.DefaultListenerConfiguration;
import com.ixnovia.repository.impl.LocalLinkHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.memory.DefaultMemoryRepositoryConfiguration;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.repository.impl.memory.jar.JarIOFactory;
import com.ixnovia.repository.impl.memory.jar.JarIOFactoryConfiguration;
import com.ixnovia.repository.impl.xmlprops.RepositoryIOManager;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.io.Streams;
import com.ixnovia.util.xml.xmlprop.InputManager;
import com.ixnovia.util.xml.xmlprop.OutputManager;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The repository's own operations built on the document API: copy, move and delete (single
 * documents, folders and selections), links, annotation copies, folder listings, running an
 * activity, opening an archive and reading or writing content and XML properties.
 */
public class RepositoryUtils {

  /**
   * Tells folders from documents when copying and listing.
   */
  private static final RepositoryDocumentFilter FOLDERS = new SimpleFolderFilter();

  /**
   * No instances; every member is static.
   */
  private RepositoryUtils() {
  }

  /**
   * Decides which annotation namespaces are copied; "" is the default namespace.
   */
  public interface NamespaceFilter {
    boolean accept(String namespace);
  }

  public static class AllFilter implements NamespaceFilter {
    public boolean accept(String namespace) {
      return true;
    }
  }

  public static class NoneFilter implements NamespaceFilter {
    public boolean accept(String namespace) {
      return false;
    }
  }

  /**
   * Accepts only the listed namespaces.
   */
  public static class PositiveSelectionFilter implements NamespaceFilter {
    /**
     * Held as given, not copied; for the array constructor the list is a view of the array, so
     * later changes to the array show through.
     */
    final List namespaces;

    public PositiveSelectionFilter(String[] namespaces) {
      this(Arrays.asList(namespaces));
    }

    public PositiveSelectionFilter(List namespaces) {
      this.namespaces = namespaces;
    }

    public boolean accept(String namespace) {
      // contains compares with equals, so names must match exactly, case included.
      return namespaces.contains(namespace);
    }
  }

  /**
   * Accepts every namespace except the listed ones.
   */
  public static class NegativeSelectionFilter extends PositiveSelectionFilter {
    /**
     * Only a List constructor; an array must be wrapped by the caller.
     */
    public NegativeSelectionFilter(List namespaces) {
      super(namespaces);
    }

    public boolean accept(String namespace) {
      return !super.accept(namespace);
    }
  }

  /**
   * The annotation document holding XML properties cannot be opened for reading.
   */
  public static class XMLProps_CannotOpenAnnotationDocumentForRead extends InputManager.IMTrauma {
    public XMLProps_CannotOpenAnnotationDocumentForRead(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * The annotation document holding XML properties cannot be opened for writing.
   */
  public static class XMLProps_CannotOpenAnnotationDocumentForWrite extends OutputManager.OMTrauma {
    public XMLProps_CannotOpenAnnotationDocumentForWrite(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Joins two paths with exactly one "/" between them: ("/a/", "/b") gives "/a/b" and ("/a", "/")
   * gives "/a/".
   */
  public static String concatPaths(String parent, String child) {
    // Only one slash is stripped on each side: ("/a//", "b") gives "/a//b", and ("", "b") gives
    // "/b".
    if (parent.endsWith("/"))
      parent = parent.substring(0, parent.length() - 1);
    if (child.startsWith("/"))
      child = child.substring(1);
    // An empty child still adds the slash: ("/a", "") gives "/a/".
    return parent + "/" + child;
  }

  // ---------------------------------------------------------------- content

  /**
   * Reads the whole stream and closes it.
   */
  public static byte[] readBytes(InputStream is) throws IOException {
    // The whole content is buffered in memory.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Streams.copy(is, bos);
    return bos.toByteArray();
  }

  public static byte[] readBytes(RepositoryDocument doc) throws IOException {
    return readBytes(doc.getInputStream());
  }

  /**
   * A null charset decodes with the platform default.
   */
  public static String convertBytesToString(byte[] bytes, String charset) throws UnsupportedEncodingException {
    // Without a charset the result depends on the platform default encoding, so text written on
    // one platform may read differently on another.
    return charset == null ? new String(bytes) : new String(bytes, charset);
  }

  public static String readString(RepositoryDocument doc) throws IOException {
    // Decodes with the platform default encoding.
    return readString(doc, null);
  }

  public static String readString(RepositoryDocument doc, String charset) throws IOException {
    return convertBytesToString(readBytes(doc), charset);
  }

  public static String readContent(RepositoryDocument doc) throws IOException {
    return readString(doc);
  }

  /**
   * Replaces the document content.
   */
  public static void setContent(RepositoryDocument doc, byte[] content) throws IOException {
    // The stream is closed even when write fails.
    OutputStream os = doc.getOutputStream();
    try {
      os.write(content);
    } finally {
      os.close();
    }
  }

  public static void setContent(RepositoryDocument doc, String content) throws IOException {
    // getBytes() uses the platform default encoding; read it back with the same default or pass a
    // charset to both sides.
    setContent(doc, content.getBytes());
  }

  public static void setContent(RepositoryDocument doc, String content, String charset) throws IOException {
    // An unknown charset name throws UnsupportedEncodingException before the document is opened
    // for writing.
    setContent(doc, content.getBytes(charset));
  }

  /**
   * Replaces the content of dst with the content of src.
   */
  public static void replace(RepositoryDocument src, RepositoryDocument dst) throws IOException {
    // src is read completely before dst is opened for writing.
    setContent(dst, readBytes(src));
  }

  // ---------------------------------------------------------------- XML properties

  /**
   * Returns the single value of the property kept in the document's annotation of namespace ns,
   * or null when there is no such annotation or property.
   */
  public static String readProperty(RepositoryDocument doc, String ns, String key)
      throws IOException, XMLProperties.MoreValuesInProperty, XMLProperties.CannotBrowse {
    // false: reading never creates the annotation document.
    RepositoryDocument adoc = doc.getAnnotationDocument(ns, false);
    // A key with several values throws MoreValuesInProperty instead of picking one.
    return adoc == null ? null : new XMLProperties(new RepositoryIOManager(adoc)).getValue(key);
  }

  public static Properties readProperties(RepositoryDocument doc, String ns, String key)
      throws IOException, XMLProperties.CannotBrowse {
    // Returns null, not empty Properties, when there is no annotation document.
    RepositoryDocument adoc = doc.getAnnotationDocument(ns, false);
    return adoc == null ? null : new XMLProperties(new RepositoryIOManager(adoc)).getProperties(key);
  }

  /**
   * Stores the property in the document's annotation of namespace ns, creating the annotation
   * document when missing.
   */
  public static void writeProperty(RepositoryDocument doc, String ns, String key, String value)
      throws IOException, XMLProperties.CannotOpenReader, XMLProperties.InvalidStructure, XMLProperties.CannotRead,
      XMLProperties.CannotOpenWriter, XMLProperties.CannotCloseWriter, XMLProperties.CannotWrite {
    // true: a missing annotation document is created before the value is set.
    new XMLProperties(new RepositoryIOManager(doc.getAnnotationDocument(ns, true))).setValue(key, value);
  }

  public static void writeProperties(RepositoryDocument doc, String ns, String key, Properties props)
      throws IOException, XMLProperties.CannotOpenReader, XMLProperties.InvalidStructure, XMLProperties.CannotRead,
      XMLProperties.CannotOpenWriter, XMLProperties.CannotCloseWriter, XMLProperties.CannotWrite {
    // true: a missing annotation document is created before the properties are set.
    new XMLProperties(new RepositoryIOManager(doc.getAnnotationDocument(ns, true))).setProperties(key, props);
  }

  // ---------------------------------------------------------------- copy, move, delete

  /**
   * Copies the annotation documents of src that the filter accepts onto dst, byte for byte.
   */
  public static void copyAnnotations(RepositoryDocument src, RepositoryDocument dst, NamespaceFilter filter)
      throws IOException {
    String[] nss = src.getNamespaces();
    for (int i = 0; i < nss.length; i++) {
      // The namespace was listed by src, so its annotation is there; on dst it is created when
      // missing and its content replaced otherwise.
      if (filter.accept(nss[i]))
        replace(src.getAnnotationDocument(nss[i], false), dst.getAnnotationDocument(nss[i], true));
    }
  }

  public static void copyAnnotations(RepositoryDocument src, Selection targets, NamespaceFilter filter)
      throws IOException {
    // Targets are collected first, so the selection is not walked while documents change.
    for (Iterator i = documents(targets).iterator(); i.hasNext();)
      copyAnnotations(src, (RepositoryDocument) i.next(), filter);
  }

  /**
   * Creates the document name in the folder with the content of doc and its accepted annotations.
   */
  public static RepositoryDocument copyDocument(RepositoryDocument doc, RepositoryFolder target, String name,
      NamespaceFilter filter) throws IOException {
    RepositoryDocument copy = target.createDocument(name);
    // Content is copied before annotations; a failure in between leaves the copy with content but
    // not all annotations.
    replace(doc, copy);
    copyAnnotations(doc, copy, filter);
    return copy;
  }

  /**
   * Copies the folder recursively as name in target. The filter applies to the folder's own
   * annotations and childFilter to those of everything below it.
   */
  public static RepositoryDocument copyFolder(RepositoryFolder folder, RepositoryFolder target, String name,
      NamespaceFilter filter, NamespaceFilter childFilter) throws IOException {
    // Below this level, subfolders get childFilter for both arguments, so filter applies only to
    // this top folder's own annotations.
    RepositoryFolder copy = target.createFolder(name);
    copyAnnotations(folder, copy, filter);
    // Children are skipped by name prefix: any name starting with ANNOTATIONS_FOLDER is left out,
    // and annotations arrive through copyAnnotations.
    RepositoryDocument[] docs = folder.getDocuments();
    for (int i = 0; i < docs.length; i++) {
      // annotation folders travel with the documents they annotate
      if (!docs[i].getName().startsWith(RepositoryDocument.ANNOTATIONS_FOLDER))
        copy(docs[i], copy, childFilter);
    }
    return copy;
  }

  private static RepositoryDocument copy(RepositoryDocument doc, RepositoryFolder target, NamespaceFilter filter)
      throws IOException {
    // The folder test comes first, as a folder is also a RepositoryDocument.
    if (FOLDERS.accept(doc))
      return copyFolder((RepositoryFolder) doc, target, doc.getName(), filter, filter);
    return copyDocument(doc, target, doc.getName(), filter);
  }

  /**
   * Copies every selected document or folder into target under its own name.
   */
  public static void copy(Selection sel, RepositoryFolder target, NamespaceFilter filter) throws IOException {
    // Items are copied one by one; a failure stops the loop and leaves earlier copies in place.
    for (Iterator i = documents(sel).iterator(); i.hasNext();)
      copy((RepositoryDocument) i.next(), target, filter);
  }

  /**
   * Moves by copying with every annotation and deleting the original.
   */
  public static void move(RepositoryDocument doc, RepositoryFolder target) throws IOException {
    // The copy finishes before the original is deleted, so a failing copy leaves doc where it was;
    // every annotation namespace goes along.
    copy(doc, target, new AllFilter());
    // doc must have a parent, since deletion goes through it.
    doc.getParentDocument().deleteDocument(doc);
  }

  public static void move(Selection sel, RepositoryFolder target) throws IOException {
    // Collected first, so the deletes done by each move do not disturb the walk over the
    // selection.
    for (Iterator i = documents(sel).iterator(); i.hasNext();)
      move((RepositoryDocument) i.next(), target);
  }

  public static void deleteDocuments(Selection sel) throws IOException {
    for (Iterator i = documents(sel).iterator(); i.hasNext();) {
      RepositoryDocument doc = (RepositoryDocument) i.next();
      // Deletion goes through each document's parent; the list was collected before the first
      // delete.
      doc.getParentDocument().deleteDocument(doc);
    }
  }

  /**
   * The selected documents, collected before any of them is changed.
   */
  private static List documents(Selection sel) {
    List docs = new ArrayList();
    for (SelectionRuleIterator i = sel.getIterator(null); i.hasNext();)
      docs.add(i.getNext());
    return docs;
  }

  // ---------------------------------------------------------------- links

  /**
   * Writes a link to doc, valid within the same repository, as the document name in target.
   */
  public static RepositoryDocument copyLocalLink(RepositoryDocument doc, RepositoryFolder target, String name)
      throws IOException, MarshallingException {
    return writeLink(new LocalLinkHandler(doc), target, name);
  }

  /**
   * Writes a link to doc that carries its repository configuration, so it opens from anywhere.
   */
  public static RepositoryDocument copyGlobalLink(RepositoryDocument doc, RepositoryFolder target, String name)
      throws IOException, MarshallingException {
    return writeLink(doc.createDocumentLink(), target, name);
  }

  /**
   * Links every selected document, naming each link after it plus the suffix.
   */
  public static void copyLocalLink(Selection sel, RepositoryFolder target, String suffix)
      throws IOException, MarshallingException {
    for (Iterator i = documents(sel).iterator(); i.hasNext();) {
      RepositoryDocument doc = (RepositoryDocument) i.next();
      // Link names are the document name plus the suffix: "a.txt" with ".lnk" gives "a.txt.lnk".
      copyLocalLink(doc, target, doc.getName() + suffix);
    }
  }

  public static void copyGlobalLink(Selection sel, RepositoryFolder target, String suffix)
      throws IOException, MarshallingException {
    for (Iterator i = documents(sel).iterator(); i.hasNext();) {
      RepositoryDocument doc = (RepositoryDocument) i.next();
      copyGlobalLink(doc, target, doc.getName() + suffix);
    }
  }

  /**
   * An existing link of that name is overwritten.
   */
  private static RepositoryDocument writeLink(DocumentLink link, RepositoryFolder target, String name)
      throws IOException, MarshallingException {
    RepositoryDocument doc = target.createDocument(name, true);
    OutputStream os = doc.getOutputStream();
    try {
      // Links are always written as UTF-8, the charset resolveLink reads them with.
      MarshallingUtils.marshallToStream(link, os, "UTF-8");
    } finally {
      os.close();
    }
    return doc;
  }

  /**
   * Returns the link held by the document: a marshalled DocumentLink, or link properties naming
   * the repository class; an archive (jar, zip, tar, gz) gives a link to a session on its entries.
   * Folders and any other document give null.
   */
  public static DocumentLink resolveLink(RepositoryDocument doc) throws IOException {
    // Folders are tested first, so a folder with an archive-like name is not opened as an archive.
    if (FOLDERS.accept(doc))
      return null;
    // The whole name must end in .jar, .zip, .tar or .gz, case-sensitive: "a.tar.gz" matches
    // through .gz, "A.ZIP" does not.
    if (doc.getName().matches(".*\\.(jar|zip|tar|gz)")) {
      // an archive opens as a memory repository of its entries, written back by JarIOFactory
      JarIOFactoryConfiguration jconf = new JarIOFactoryConfiguration();
      jconf.setAlias("jar");
      jconf.setJar(doc);
      // setSaveWhenClosed is not called here, unlike openJarSession.
      DefaultMemoryRepositoryConfiguration config = new DefaultMemoryRepositoryConfiguration(doc.getName(), new UserCredentials(""), null);
      config.setSessionClassName(MemoryRepositoryHandler.class.getName());
      config.addListenerConfiguration(new DefaultListenerConfiguration(JarIOFactory.class.getName(), jconf, "jar"), 1);
      return new DefaultLinkHandler(config);
    }
    // Read once, so the XML attempt and the properties attempt parse the same bytes.
    byte[] content = readBytes(doc);
    try {
      Object link = UnmarshallFactory.newInstance().unmarshall(new ByteArrayInputStream(content), "UTF-8");
      // Well-formed marshalled data of another type gives null without trying properties.
      return link instanceof DocumentLink ? (DocumentLink) link : null;
    } catch (MarshallingException e) {
      // not XML: may still be link properties
    } catch (NoDataException e) {
      // XML without a marshalled object
    }
    Properties props = new Properties();
    // load(InputStream) decodes as ISO 8859-1, unlike the UTF-8 used for marshalled links.
    props.load(new ByteArrayInputStream(content));
    // Either key makes it a link: a repository class name, or a config version of exactly "2.0".
    if (props.getProperty("com.ixnovia.repository.classname") == null
        && !"2.0".equals(props.getProperty("com.ixnovia.repository.configVersion")))
      return null;
    return new PropertiesLinkHandler(props);
  }

  // ---------------------------------------------------------------- folders, sessions

  /**
   * Lists the folder as XML: a "folder" root element holding one "folder" or "document" element
   * per child (the annotation folder included), each with its name and path.
   */
  public static Document createFolderStructure(RepositoryFolder folder)
      throws IOException, ParserConfigurationException {
    Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = xml.createElement("folder");
    root.setAttribute("name", folder.getName());
    root.setAttribute("path", folder.getPath());
    xml.appendChild(root);
    // Only direct children; subfolders are listed but not entered.
    RepositoryDocument[] docs = folder.getDocuments();
    for (int i = 0; i < docs.length; i++) {
      Element e = xml.createElement(FOLDERS.accept(docs[i]) ? "folder" : "document");
      e.setAttribute("name", docs[i].getName());
      e.setAttribute("path", docs[i].getPath());
      root.appendChild(e);
    }
    return xml;
  }

  /**
   * Opens the archive stream as a memory repository whose content JarIOFactory unpacks from a
   * copy of the stream; nothing is written back. A null stream (missing resource) gives null.
   */
  public static RepositoryHandler openJarSession(InputStream is) {
    if (is == null)
      return null;
    try {
      // The bytes are first copied into a document of a separate memory repository, which
      // JarIOFactory reads from.
      RepositoryDocument jar = new MemoryRepositoryHandler().getRootFolder().createDocument("archive.jar");
      setContent(jar, readBytes(is));
      JarIOFactoryConfiguration jconf = new JarIOFactoryConfiguration();
      jconf.setAlias("jar");
      jconf.setJar(jar);
      // false: edits made through the session are not written back into the copied archive.
      jconf.setSaveWhenClosed(false);
      DefaultMemoryRepositoryConfiguration config = new DefaultMemoryRepositoryConfiguration("jar", null, null);
      config.setSessionClassName(MemoryRepositoryHandler.class.getName());
      config.addListenerConfiguration(new DefaultListenerConfiguration(JarIOFactory.class.getName(), jconf, "jar"), 1);
      return new MemoryRepositoryHandler(config);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // ---------------------------------------------------------------- activities

  /**
   * Returns the document's activity with that id, or null when it has none.
   */
  public static Activity getDocumentActivityById(RepositoryDocument doc, String id) {
    try {
      // Only NoSuchActivityException maps to null; other failures propagate.
      return doc.getActivity(id);
    } catch (NoSuchActivityException e) {
      return null;
    }
  }

  /**
   * Ids of the document's activities that can be executed.
   */
  public static Collection getExecutableActivitiesIds(RepositoryDocument doc) {
    List ids = new ArrayList();
    // Ids keep the order getActivities returns.
    for (Iterator i = doc.getActivities().iterator(); i.hasNext();) {
      Activity act = (Activity) i.next();
      if (act instanceof ExecutableActivity)
        ids.add(act.getId());
    }
    return ids;
  }

  public static void executeActivity(Active target, ExecutableActivity act, Component parent)
      throws ExecutableActivityException, MarshallingException, InstantiationException, IllegalAccessException,
      ObjectEditorException {
    executeActivity(target, act, parent, null);
  }

  /**
   * Runs the activity on target (null for none) for the user. A marshalling activity gets its
   * input in an object editor built from its template, runs, and shows a non-null result in
   * another one; cancelling the input runs nothing. Any other activity opens in the template
   * editor, which runs it. after, when given, runs after each execution.
   */
  public static void executeActivity(Active target, ExecutableActivity act, Component parent, Runnable after)
      throws ExecutableActivityException, MarshallingException, InstantiationException, IllegalAccessException,
      ObjectEditorException {
    if (!act.requiresMarshalling()) {
      ActivityInputTemplateEditor te = ActivityInputTemplateEditor.createDialog(parent, act, target);
      if (after != null)
        te.addPostAction(after);
      te.setVisible(true);
      return;
    }
    InputStream input = null;
    // When no input is required, null is passed to execute.
    if (act.requiresInput(target)) {
      ObjectEditorDialog oed = openEditor(UnmarshallFactory.newInstance().unmarshall(act.getInputTemplate(target)),
          parent);
      // Cancelling returns before execute, so after does not run either.
      if (!oed.isOk)
        return;
      // The edited object, not the template, is marshalled as input.
      input = MarshallingUtils.createMarshallStream(oed.getEditor().getModifier().getObject());
    }
    InputStream output = act.execute(target, input);
    // after runs right after execute, before any output is shown and even when there is none; it
    // is skipped when execute throws.
    if (after != null)
      after.run();
    if (act.producesOutput(target)) {
      // Output is read only when the activity declares it; otherwise the returned stream is left
      // unread.
      Object ret = UnmarshallFactory.newInstance().unmarshall(output);
      // The marshalled null object means no result, so no editor opens.
      if (!MarshallingUtils.getNullObject().equals(ret))
        openEditor(ret, parent);
    }
  }

  /**
   * Shows the marshalled object in the editor of its own factory; the dialog is modal.
   */
  private static ObjectEditorDialog openEditor(Object data, Component parent)
      throws InstantiationException, IllegalAccessException, ObjectEditorException {
    // data must be Marshalled and its factory class needs an accessible no-argument constructor;
    // otherwise ClassCastException or the declared reflection exceptions follow.
    ObjectFactory factory = (ObjectFactory) ((Marshalled) data).getObjectFactoryClass().newInstance();
    ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(parent,
        factory.newDefaultEditor(data, new SimpleModifier()));
    // Callers read isOk after setVisible returns, which relies on the dialog being modal.
    oed.setVisible(true);
    return oed;
  }
}
