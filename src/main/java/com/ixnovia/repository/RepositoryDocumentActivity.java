/*
 * Defines the fixed set of activities that can run against repository documents and folders, each
 * a singleton that registers itself by ID in a shared static map as its constant is built. The
 * executable subclasses read, write or append a document's bytes, report or change its name, path
 * and modification date, create, delete or walk a folder's children, or run a document as a
 * script. Most of them unmarshal their input and answer with a marshalled object annotated "OK".
 * Failures caught in the execute methods are logged and turned by handleException into a
 * marshalled throwable stream, so callers get an error object as output; an
 * ExecutableActivityException is thrown only when that marshalling fails too. Marshalling and Java
 * serialization both keep only the ID and resolve it back to the registered instance, through the
 * nested factory and readResolve.
 */
package com.ixnovia.repository;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.Visitable;
import com.ixnovia.marshalling.objects.editors.ObjectEditorDialog;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.marshalling.objects.impl.DocumentObjectImpl;
import com.ixnovia.marshalling.objects.impl.FindObjectVisitor;
import com.ixnovia.marshalling.objects.impl.FolderObjectImpl;
import com.ixnovia.marshalling.objects.impl.NullObjectImpl;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.SimpleModifier;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.ParseException;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;
import com.ixnovia.util.ui.Console;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Activities which can be performed on repository documents and folders.
 * <P>
 * Every activity registers itself under an ID built from a fixed prefix
 * and its name; deserialized instances resolve back to the registered ones.
 */
public class RepositoryDocumentActivity extends AbstractMarshalledObject
        implements Activity, Serializable
{
    private String name;
    private String id;
    /**
     * Prepended to every activity name to form its ID. It is declared above the constants, so the
     * static initializer has set it before the first constructor reads it.
     */
    private static String PREFIX = "com.ixnovia.repository.activity.";

    /**
     * Replaces each deserialized copy with the instance registered under the same ID, so only the
     * static constants circulate and identity comparisons against them keep working. An ID missing
     * from allActivities resolves to null.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        return allActivities.get(getId());
    }

    /**
     * Writes only the ID, as a single string object child. The name and subclass are never
     * marshalled; RepositoryDocumentActivityFactory.newObject reads the ID back as data[0] and
     * looks the instance up.
     */
    protected void marshallContent(Element parent, InstanceTable table)
        throws MarshallingException
    {
        parent.appendChild(new StringObjectImpl(id).marshall(parent.getOwnerDocument(), table));
    }

    /**
     * Makes the marshalling layer rebuild instances through the nested factory below, which looks
     * them up instead of constructing new ones.
     */
    public Class getObjectFactoryClass() { return RepositoryDocumentActivityFactory.class; }

    /**
     * Shared error path for the subclasses. It logs the exception and returns a marshall stream
     * holding a throwable object built from it, so a failed activity still yields readable output.
     * Callers wrap any MarshallingException from here in an ExecutableActivityException that
     * carries the original exception, not the marshalling one.
     */
    protected InputStream handleException(Exception e) throws MarshallingException
    {
        Log.err(e);
        return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
    }

    /**
     * Rebuilds activities from their marshalled form by registry lookup only; it cannot create a
     * default instance or supply an editor.
     */
    public static class RepositoryDocumentActivityFactory
        extends AbstractObjectFactory
        implements ObjectFactory {

        /**
         * Ignores className and looks up data[0], the ID string written by marshallContent. For
         * example, PREFIX + "write" yields WRITE, and an ID that is not registered yields null.
         */
        public Object newObject(String className, Object[] data)
            throws MarshallingException
        {
            return allActivities.get(data[0].toString());
        }

        /**
         * Without a class name there is nothing to look up, so this method and the two below
         * reject the call with UnsupportedOperationException.
         */
        public Object newObject(Object[] data)
            throws MarshallingException
        {
            throw new UnsupportedOperationException("There is no default class in this object factory.");
        }

        public String getDefaultClass()
        {
            throw new UnsupportedOperationException("There is no default class in this object factory.");
        }

        public ObjectEditor newDefaultEditor(String className, Object obj, Modifier modifier)
            throws ObjectEditorException
        {
            throw new UnsupportedOperationException("unsupported");
        }
    }

    /**
     * Returns all document and folder repository activities.
     * @return a map of all document and folder repository activities
     */
    public static Map getAllActivities()
    {
        // Document activities are inserted first. putAll with the folder map then appends only the
        // four folder-only entries (DELETE_DOCUMENT, CREATE_DOCUMENT, CREATE_FOLDER,
        // BROWSE_FOLDER), because the eight shared IDs are already keys and keep their original
        // position in a LinkedHashMap. The result has 9 + 4 = 13 entries.
        Map all = new LinkedHashMap();
        all.putAll(getDocumentActivities());
        all.putAll(getFolderActivities());
        return all;
    }

    /**
     * Returns all document repository activities.
     * @return a map of all document repository activities
     */
    public static Map getDocumentActivities()
    {
        // Keyed by ID in a LinkedHashMap, so iteration follows the insertion order below. A new
        // map is built on each call, so a caller can change it without affecting the registry or
        // later results.
        Map map = new LinkedHashMap();
        map.put(READ.getId(), READ);
        map.put(READ_AS_OBJECT.getId(), READ_AS_OBJECT);
        map.put(WRITE.getId(), WRITE);
        map.put(APPEND.getId(), APPEND);
        map.put(EXECUTE.getId(), EXECUTE);
        map.put(GET_NAME.getId(), GET_NAME);
        map.put(SET_NAME.getId(), SET_NAME);
        map.put(GET_MODIF_DATE.getId(), GET_MODIF_DATE);
        map.put(GET_PATH.getId(), GET_PATH);
        return map;
    }

    /**
     * Returns all folder repository activities.
     * @return a map of all folder repository activities
     */
    public static Map getFolderActivities()
    {
        // Differs from the document set by leaving out READ_AS_OBJECT and adding the four
        // activities that act on a folder's children.
        Map map = new LinkedHashMap();
        map.put(READ.getId(), READ);
        map.put(WRITE.getId(), WRITE);
        map.put(APPEND.getId(), APPEND);
        map.put(EXECUTE.getId(), EXECUTE);
        map.put(GET_NAME.getId(), GET_NAME);
        map.put(SET_NAME.getId(), SET_NAME);
        map.put(GET_MODIF_DATE.getId(), GET_MODIF_DATE);
        map.put(DELETE_DOCUMENT.getId(), DELETE_DOCUMENT);
        map.put(CREATE_DOCUMENT.getId(), CREATE_DOCUMENT);
        map.put(CREATE_FOLDER.getId(), CREATE_FOLDER);
        map.put(BROWSE_FOLDER.getId(), BROWSE_FOLDER);
        map.put(GET_PATH.getId(), GET_PATH);
        return map;
    }

    /**
     * Private, so the only instances are the constants declared below, created through the nested
     * subclasses' super calls; each one registers itself as it is built.
     */
    private RepositoryDocumentActivity(String name)
    {
        this.name = name;
        // Example: the name "browse" gives the ID "com.ixnovia.repository.activity.browse". Renaming
        // an activity changes its ID, and marshalled or serialized references to the old ID then
        // resolve to null.
        this.id = PREFIX + name;
        // A second activity with the same name would overwrite the earlier entry, and readResolve
        // and the factory would then return the later instance.
        allActivities.put(id, this);
    }

    public String getId()
    {
        return id;
    }

    /**
     * Returns the plain name, for example "read as object"; getDescription returns the same text.
     */
    public String toString()
    {
        return name;
    }

    public String getName() { return name; }
    public String getDescription() { return toString(); }

    /**
     * Matches any Activity with the same ID, even one of another implementation class. The
     * comparison depends only on getId, never on the class or the name.
     */
    public boolean equals(Object o)
    {
        if (o instanceof Activity && ((Activity)o).getId().equals(getId()))
            return true;
        return false;
    }

    /**
     * Registry from ID to instance, filled by the constructor. Static initializers run in textual
     * order, so this declaration must stay above every constant; if it were moved below them, the
     * first constructor call would throw NullPointerException.
     */
    private final static Map allActivities = new HashMap();
    public final static ReadActivity READ = new ReadActivity("read");
    public final static ReadAsObjectActivity READ_AS_OBJECT = new ReadAsObjectActivity("read as object");
    public final static WriteActivity WRITE = new WriteActivity("write");
    public final static AppendActivity APPEND = new AppendActivity("append");
    public final static ExecuteActivity EXECUTE = new ExecuteActivity("execute");
    public final static GetNameActivity GET_NAME = new GetNameActivity("getName");
    public final static SetNameActivity SET_NAME = new SetNameActivity("setName");
    public final static GetPathActivity GET_PATH = new GetPathActivity("getPath");
    public final static GetModifDateActivity GET_MODIF_DATE = new GetModifDateActivity("getModifDate");
    // folder activities
    public final static DeleteDocumentActivity DELETE_DOCUMENT = new DeleteDocumentActivity("deleteDocument");
    /**
     * Registered under the name "getDocument", so its ID ends in getDocument. That matches the
     * path segment of CreateDocumentActivity's parameter location, not the constant's own name.
     */
    public final static CreateDocumentActivity CREATE_DOCUMENT = new CreateDocumentActivity("getDocument");
    public final static CreateFolderActivity CREATE_FOLDER = new CreateFolderActivity("createFolder");
    public final static BrowseFolderActivity BROWSE_FOLDER = new BrowseFolderActivity("browse");
    /**
     * FORMAT and IMPORT_REPOSITORY are plain, non-executable activities. They are registered and
     * resolvable by ID, but they appear in neither getDocumentActivities nor getFolderActivities,
     * so getAllActivities omits them.
     */
    public final static RepositoryDocumentActivity FORMAT = new RepositoryDocumentActivity("format");
    public final static RepositoryDocumentActivity IMPORT_REPOSITORY = new RepositoryDocumentActivity("importRepository");

    /**
     * Returns the document's raw bytes unchanged. It takes no input, so it offers no template, and
     * requiresMarshalling is false because the output is not a marshalled object.
     */
    public static class ReadActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private ReadActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            return null;
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                // Asserts are checked only when assertions are enabled. A target that is not a
                // RepositoryDocument otherwise fails with ClassCastException at the cast, and that
                // exception escapes this method because only IOException is caught.
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return doc.getInputStream();
            } catch (IOException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return false; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return false; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Delivers the document's content through getInputTemplate instead of execute: the content
     * becomes the input template, execute returns null, and producesOutput reports false. Unlike
     * ReadActivity, it reports requiresMarshalling as true.
     */
    public static class ReadAsObjectActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private ReadAsObjectActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return doc.getInputStream();
            } catch (IOException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }
        /**
         * Produces nothing, which matches producesOutput returning false.
         */
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            return null;
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return false; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Replaces the document's content with the input bytes and returns a stream opened on the
     * document after the copy. The template offered for editing is the current content.
     */
    public static class WriteActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private WriteActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return doc.getInputStream();
            } catch (IOException e) {
                // Unlike in execute, a read failure here is thrown as ExecutableActivityException
                // instead of being turned into a throwable stream.
                throw new ExecutableActivityException(e);
            }
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                // Uses the no-argument getOutputStream; AppendActivity passes true instead, and
                // that flag is the only difference between the two execute bodies.
                OutputStream os = doc.getOutputStream();
                Streams.copy(input, os);
                return doc.getInputStream();
            } catch (IOException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return false; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Copies the input bytes through getOutputStream(true) and returns a stream opened on the
     * document afterwards. Its template is an empty stream, so editing starts blank instead of
     * from the current content as in WriteActivity.
     */
    public static class AppendActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private AppendActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            return new ByteArrayInputStream("".getBytes());
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                OutputStream os = doc.getOutputStream(true);
                Streams.copy(input, os);
                return doc.getInputStream();
            } catch (IOException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return false; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Answers with the document's name as a string object annotated "OK". Only marshalling is
     * expected to fail here, so only MarshallingException is caught.
     */
    public static class GetNameActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private GetNameActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            return null;
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(new StringObjectImpl(doc.getName()), "OK"));
            } catch (MarshallingException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return false; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Renames the target from a marshalled parameter found by NAME_PARAMETER_LOCATION. The
     * template pre-fills that parameter with the current name.
     */
    public static class SetNameActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private SetNameActivity(String name)
        {
            super(name);
        }
        /**
         * Ties the template to execute: the template's metadata carries this location, and execute
         * finds the edited value by the same location. Changing it in only one place would break
         * the lookup.
         */
        public final static String NAME_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/setName/name";
        /**
         * The first two arguments give the label and prompt shown for the field. The last argument
         * is NAME_PARAMETER_LOCATION, which keeps the edited value findable by location.
         */
        public final static Metadata NAME_PARAMETER_METADATA =
                new DefaultMetadata("Name",
                                    "Enter the new name of the document.",
                                    "",
                                    "JD",
                                    "Examplecorp",
                                    "",
                                    "",
                                    "en_US",
                                    "",
                                    NAME_PARAMETER_LOCATION);

        /**
         * Wraps the current name in a string object annotated with the name metadata and marshals
         * it. A MarshallingException here propagates to the caller instead of going through
         * handleException.
         */
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException, MarshallingException
        {
            assert target instanceof RepositoryDocument;
            RepositoryDocument doc = (RepositoryDocument)target;
            Object templ = AnnotatedObjectFactory.annotate(new StringObjectImpl(doc.getName()), NAME_PARAMETER_METADATA);
            return MarshallingUtils.createMarshallStream(templ);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                // Any failure from here on, including input whose top object is not Visitable, is
                // caught below and returned as a marshalled throwable.
                Object um = UnmarshallFactory.newInstance().unmarshall(input);
                Object[] name = FindObjectVisitor.findByLocation((Visitable)um, NAME_PARAMETER_LOCATION);
                // A missing parameter is not treated as an exception. The reply is the null object
                // annotated with a message naming the location, and the document keeps its name.
                if (name.length == 0) {
                    return MarshallingUtils.createMarshallStream(
                        AnnotatedObjectFactory.annotate(NullObjectImpl.NULL, "Cannot find " + NAME_PARAMETER_LOCATION + " parameter"));
                }
                // When several objects carry the location, only the first is used, and its
                // toString supplies the new name.
                doc.setName(name[0].toString());
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Answers with the document's path as a string object annotated "OK", using the same pattern
     * as GetNameActivity.
     */
    public static class GetPathActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private GetPathActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            return null;
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(new StringObjectImpl(doc.getPath()), "OK"));
            } catch (MarshallingException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return false; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Creates a document in the target folder. The input is either a bare string object holding
     * the name, with tryGetFirst left false, or a data object whose element 0 is the name and
     * whose element 1 is a boolean object supplying tryGetFirst.
     */
    public static class CreateDocumentActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private CreateDocumentActivity(String name)
        {
            super(name);
        }
        public final static String DOCNAME_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/getDocument/docname";
        public final static Metadata DOCNAME_PARAMETER_METADATA =
                new DefaultMetadata("Document name",
                                    "Enter the name of the document created under this folder.",
                                    "",
                                    "JD",
                                    "Examplecorp",
                                    "",
                                    "",
                                    "en_US",
                                    "",
                                    DOCNAME_PARAMETER_LOCATION);

        /**
         * One object shared by every call; getInputTemplate marshals it each time, so any change
         * to it shows up in every later template.
         */
        public final static Object TEMPLATE =
            AnnotatedObjectFactory.annotate(new StringObjectImpl(""), DOCNAME_PARAMETER_METADATA);

        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException, MarshallingException
        {
            return MarshallingUtils.createMarshallStream(TEMPLATE);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                Object um = UnmarshallFactory.newInstance().unmarshall(input);
                String name;
                boolean tryGetFirst = false;
                // Reads by type and position, not by DOCNAME_PARAMETER_LOCATION. For example, a
                // string object "notes" gives the name "notes" with tryGetFirst false, and a data
                // object ["notes", TRUE] gives the same name with tryGetFirst true. Any other
                // shape fails with ClassCastException or ArrayIndexOutOfBoundsException, which is
                // reported through handleException.
                if (um instanceof StringObject) {
                    name = um.toString();
                } else {
                    DataObject params = (DataObject)um;
                    name = params.getData()[0].toString();
                    tryGetFirst = ((BooleanObject)params.getData()[1]).getBoolean();
                }
                // The folder check comes after unmarshalling, so the input is consumed even when
                // the target is a plain document. The IOException thrown here comes back as a
                // marshalled throwable.
                if (!(doc instanceof RepositoryFolder)) {
                    throw new IOException("Documents can be created under the folders only.");
                }
                // tryGetFirst is passed through to createDocument unchanged. The created document
                // is returned wrapped in a document object annotated "OK".
                RepositoryDocument created = ((RepositoryFolder)doc).createDocument(name, tryGetFirst);
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(new DocumentObjectImpl(created), "OK"));
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Mirrors CreateDocumentActivity and accepts the same two input shapes, but calls createFolder
     * and wraps the result in a folder object.
     */
    public static class CreateFolderActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private CreateFolderActivity(String name)
        {
            super(name);
        }
        public final static String DOCNAME_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/createFolder/docname";
        public final static Metadata DOCNAME_PARAMETER_METADATA =
                new DefaultMetadata("Document name",
                                    "Enter the name of the folder created under this folder.",
                                    "",
                                    "JD",
                                    "Examplecorp",
                                    "",
                                    "",
                                    "en_US",
                                    "",
                                    DOCNAME_PARAMETER_LOCATION);

        public final static Object TEMPLATE =
            AnnotatedObjectFactory.annotate(new StringObjectImpl(""), DOCNAME_PARAMETER_METADATA);

        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException, MarshallingException
        {
            return MarshallingUtils.createMarshallStream(TEMPLATE);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                Object um = UnmarshallFactory.newInstance().unmarshall(input);
                String name;
                boolean tryGetFirst = false;
                if (um instanceof StringObject) {
                    name = um.toString();
                } else {
                    DataObject params = (DataObject)um;
                    name = params.getData()[0].toString();
                    tryGetFirst = ((BooleanObject)params.getData()[1]).getBoolean();
                }
                if (!(doc instanceof RepositoryFolder)) {
                    throw new IOException("Folders can be created under the folders only.");
                }
                RepositoryFolder created = ((RepositoryFolder)doc).createFolder(name, tryGetFirst);
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(new FolderObjectImpl(created), "OK"));
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Deletes a child of the target folder. The child is given by the parameter at
     * DOCNAME_PARAMETER_LOCATION, either directly as a document object or by name.
     */
    public static class DeleteDocumentActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private DeleteDocumentActivity(String name)
        {
            super(name);
        }
        public final static String DOCNAME_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/deleteDocument/docname";
        public final static Metadata DOCNAME_PARAMETER_METADATA =
                new DefaultMetadata("Document name",
                                    "Enter the name of the document deleted from this folder.",
                                    "",
                                    "JD",
                                    "Examplecorp",
                                    "",
                                    "",
                                    "en_US",
                                    "",
                                    DOCNAME_PARAMETER_LOCATION);

        public final static Object TEMPLATE =
            AnnotatedObjectFactory.annotate(new StringObjectImpl(""), DOCNAME_PARAMETER_METADATA);

        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException, MarshallingException
        {
            return MarshallingUtils.createMarshallStream(TEMPLATE);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                // Here the folder check comes before unmarshalling, so a target that is not a
                // folder fails before the input is read.
                if (!(doc instanceof RepositoryFolder)) {
                    throw new IOException("Only folders can delete documents.");
                }
                Object um = UnmarshallFactory.newInstance().unmarshall(input);
                Object[] deleted = FindObjectVisitor.findByLocation((Visitable)um, DOCNAME_PARAMETER_LOCATION);
                // A missing parameter yields the annotated null object, and nothing is deleted.
                if (deleted.length == 0) {
                    return MarshallingUtils.createMarshallStream(
                        AnnotatedObjectFactory.annotate(NullObjectImpl.NULL, "Cannot find " + DOCNAME_PARAMETER_LOCATION + " parameter"));
                }
                RepositoryDocument deletedDoc;
                // A document object is used as is. Any other value has its toString looked up as a
                // child name through getDocument; for example, a string "old.txt" names the
                // folder's child called "old.txt".
                if (deleted[0] instanceof DocumentObject) {
                    deletedDoc = ((DocumentObject)deleted[0]).getDocument();
                } else {
                    deletedDoc = ((RepositoryFolder)doc).getDocument(deleted[0].toString());
                }
                ((RepositoryFolder)doc).deleteDocument(deletedDoc);
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Runs a callback script once for each child of the target folder. The input gives, by
     * location, the script document and optional custom data that every run receives along with
     * the child.
     */
    public static class BrowseFolderActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private BrowseFolderActivity(String name)
        {
            super(name);
        }
        public final static String SCRIPT_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/browse/script";
        public final static String CUSTOM_DATA_PARAMETER_LOCATION = "http://www.ixnovia.com/repository/activities/document/browse/customData";
        public final static Metadata SCRIPT_PARAMETER_METADATA =
            new DefaultMetadata("Script document",
                                "Select the document containing a script used as the callback during browsing the folder.",
                                "",
                                "JD",
                                "Examplecorp",
                                "",
                                "",
                                "en_US",
                                "",
                                SCRIPT_PARAMETER_LOCATION);

        public final static Metadata CUSTOM_DATA_PARAMETER_METADATA =
            new DefaultMetadata("Custom data",
                                "Custom data passed as the second argument to the callback activities.",
                                "",
                                "JD",
                                "Examplecorp",
                                "",
                                "",
                                "en_US",
                                "",
                                CUSTOM_DATA_PARAMETER_LOCATION);

        /**
         * Annotates the outer data object of the template. Execute never looks up this location,
         * only the locations of the two inner parameters.
         */
        public final static Metadata ARGUMENTS_PARAMETER_METADATA =
            new DefaultMetadata("Arguments for browse activity",
                                "Arguments for browse activity.",
                                "",
                                "JD",
                                "Examplecorp",
                                "",
                                "",
                                "en_US",
                                "",
                                "http://www.ixnovia.com/repository/activities/document/browse/args");

        /**
         * The template is a data object with two annotated slots: an empty document object for the
         * script and an empty data object for the custom data. Editing it therefore produces input
         * whose parameters execute can find by location.
         */
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException, MarshallingException
        {
            DocumentObject script = (DocumentObject)AnnotatedObjectFactory.annotate(MarshallingUtils.newDocumentObject(), SCRIPT_PARAMETER_METADATA);
            DataObject custom = (DataObject)AnnotatedObjectFactory.annotate(MarshallingUtils.newDataObject(), CUSTOM_DATA_PARAMETER_METADATA);
            DataObject template = (DataObject)AnnotatedObjectFactory.annotate(MarshallingUtils.newDataObject(new Object[] { script, custom }), ARGUMENTS_PARAMETER_METADATA);
            return MarshallingUtils.createMarshallStream(template);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                if (!(doc instanceof RepositoryFolder)) {
                    throw new IOException("Only folders can browse.");
                }
                Object um = UnmarshallFactory.newInstance().unmarshall(input);
                // A null result from getScript stops the run before any child is visited; the
                // reply is then the annotated null object.
                RepositoryDocument callbackDoc = getScript(doc, um);
                if (callbackDoc == null) {
                    return MarshallingUtils.createMarshallStream(
                        AnnotatedObjectFactory.annotate(NullObjectImpl.NULL, "Cannot find " + SCRIPT_PARAMETER_LOCATION + " parameter"));
                }
                // Missing custom data becomes the marshalling null object, so each callback still
                // gets a second value on its stack.
                Object custom = getCustomData(um);

                // The children are fetched once, before the loop. The interrupt flag is checked
                // before each child, so an interrupt stops the loop at the next child, yet the
                // method still returns TRUE "OK" for the partial run.
                RepositoryDocument[] docs = ((RepositoryFolder)doc).getDocuments();
                for (int i = 0; i < docs.length && !Thread.currentThread().isInterrupted(); i++) {
                    // A new Interpreter is built from the script for each child. The child is
                    // pushed before the custom data, so the custom data is pushed last.
                    Interpreter interpreter = new Interpreter(callbackDoc);
                    interpreter.getStack().push(docs[i]);
                    interpreter.getStack().push(custom);

                    // Before each run, the callback's repository session has its current document
                    // set to the script's own path.
                    RepositoryHandler session = callbackDoc.getRepositoryHandler();
                    session.setCurrentDocument(callbackDoc.getPath());

                    boolean added = false;

                    // The session is added to the controller's context group only when no session
                    // with its alias is present. The finally block removes it only in that case,
                    // so a session registered elsewhere stays in place, and an added one is
                    // removed even if the script throws.
                    if (RepositoryController.getInstance().getContextGroup().getSession(session.getAlias()) == null) {
                        RepositoryController.getInstance().getContextGroup().addSession(session);
                        added = true;
                    }

                    try {
                        // An exception from the script ends the whole loop: the remaining children
                        // are skipped and the reply becomes the marshalled throwable.
                        interpreter.interpret();
                    } finally {
                        if (added) {
                            RepositoryController.getInstance().getContextGroup().removeSession(session);
                        }
                    }
                }
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        /**
         * Uses the first object at the script location. A document object is used directly; any
         * other value is treated as a child name of the folder. It returns null when nothing
         * carries the location, and otherwise returns the lookup result unchecked.
         */
        private RepositoryDocument getScript(RepositoryDocument doc, Object um)
            throws IOException
        {
            Object[] script = FindObjectVisitor.findByLocation((Visitable)um, SCRIPT_PARAMETER_LOCATION);
            if (script.length == 0) {
                return null;
            }
            RepositoryDocument callbackDoc;
            if (script[0] instanceof DocumentObject) {
                callbackDoc = ((DocumentObject)script[0]).getDocument();
            } else {
                callbackDoc = ((RepositoryFolder)doc).getDocument(script[0].toString());
            }
            return callbackDoc;
        }

        /**
         * Returns the first object at the custom-data location, or the marshalling null object
         * when there is none.
         */
        private Object getCustomData(Object um)
        {
            Object[] custom = FindObjectVisitor.findByLocation((Visitable)um, CUSTOM_DATA_PARAMETER_LOCATION);
            if (custom.length == 0) {
                return MarshallingUtils.getNullObject();
            }
            return custom[0];
        }

        public boolean requiresInput(Active target) { return true; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Answers with the modification date's toString form inside a string object annotated "OK",
     * not with a date object.
     */
    public static class GetModifDateActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private GetModifDateActivity(String name)
        {
            super(name);
        }
        public InputStream getInputTemplate(Active target)
            throws ExecutableActivityException
        {
            return null;
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return MarshallingUtils.createMarshallStream(
                    AnnotatedObjectFactory.annotate(new StringObjectImpl(doc.getModificationDate().toString()), "OK"));
            } catch (MarshallingException e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public boolean requiresInput(Active target) { return false; }
        public boolean producesOutput(Active target) { return true; }
        public boolean requiresMarshalling() { return true; }
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            return null;
        }
    }

    /**
     * Runs the target document as a script. getInputTemplate, execute, requiresInput and
     * producesOutput each build their own Interpreter by reading and parsing the document again,
     * so each one sees the content as it is at that call.
     */
    public static class ExecuteActivity
        extends RepositoryDocumentActivity
        implements ExecutableActivity
    {
        private ExecuteActivity(String name)
        {
            super(name);
        }

        /**
         * Parses the document's current content into a new Interpreter. IO and parse failures
         * propagate to the caller.
         */
        private Interpreter getInterpreter(RepositoryDocument doc)
            throws IOException, ParseException
        {
            return new Interpreter(doc.getInputStream());
        }

        public InputStream getInputTemplate(Active target) throws ExecutableActivityException
        {
            try {
                // The exception thrown here inside the try is caught by the catch below like any
                // other failure, so a wrong target also comes back as a marshalled throwable
                // instead of an exception.
                if (!(target instanceof RepositoryDocument)) {
                    throw new ExecutableActivityException("The target document is not a repository document");
                }
                RepositoryDocument script = (RepositoryDocument)target;
                // The argument template is whatever the parsed script declares.
                Marshalled args = getInterpreter(script).getArgumentsTemplate();
                return MarshallingUtils.createMarshallStream(args);
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                Interpreter ip = getInterpreter(doc);
                // A null input skips argument passing, so a script that takes no arguments can be
                // run without a stream.
                if (input != null) {
                    Object args = UnmarshallFactory.newInstance().unmarshall(input);
                    ip.pushArguments(args);
                }
                // Script output goes to the shared console's writer. The returned object is
                // fetched before reset is called, and that object is what gets marshalled as the
                // reply.
                ip.interpret(Console.getConsole().getWriter());
                Marshalled ret = ip.getReturnedObject();
                ip.reset();
                return MarshallingUtils.createMarshallStream(ret);
            } catch (Exception e) {
                try {
                    return handleException(e);
                } catch (MarshallingException e1) {
                    throw new ExecutableActivityException(e);
                }
            }
        }

        /**
         * Asks the parsed script whether it takes arguments. If the document cannot be read or
         * parsed, the error is logged and false is reported.
         */
        public boolean requiresInput(Active target)
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return getInterpreter(doc).requiresInput();
            } catch (Exception e) {
                Log.err(e);
                return false;
            }
        }

        /**
         * Same pattern as requiresInput: a fresh parse answers the question, and any failure is
         * logged and reported as false.
         */
        public boolean producesOutput(Active target)
        {
            try {
                assert target instanceof RepositoryDocument;
                RepositoryDocument doc = (RepositoryDocument)target;
                return getInterpreter(doc).producesOutput();
            } catch (Exception e) {
                Log.err(e);
                return false;
            }
        }

        public boolean requiresMarshalling() { return true; }

        /**
         * Builds an editor for the arguments currently held by activityEditor. Their marshalled
         * data is unmarshalled, the object factory class they name is created through its
         * no-argument constructor, and that factory's default editor is wrapped in a dialog.
         */
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor)
        {
            try {
                Marshalled args = (Marshalled)UnmarshallFactory.newInstance().unmarshall(activityEditor.getInputData());
                ObjectFactory factory = (ObjectFactory)args.getObjectFactoryClass().newInstance();
                return ObjectEditorDialog.newObjectEditorDialog(parentComponent, factory.newDefaultEditor(args, new SimpleModifier()));
            } catch (Exception e) {
                // Any failure is logged and rethrown as IllegalArgumentException carrying only the
                // original message.
                Log.err(e);
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }
}
