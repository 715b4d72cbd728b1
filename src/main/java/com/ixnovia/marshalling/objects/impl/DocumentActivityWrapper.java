package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.JavaClassWrapper;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.repository.RepositoryFolder;

import java.io.InputStream;

/**
 * The document activity are presented in rscript using the document as the callable
 * object with activity name. For example, <code>doc.toPDF()</code>.
 */
public class DocumentActivityWrapper implements Callable {
    /**
     * The document.
     */
    Active active;
    
    /**
     * The activity name.
     */
    String activity;

    /**
     * Create the wrapper for the document activity.
     * @param active The document.
     * @param name The activity name.
     */
    public DocumentActivityWrapper(Active active, String name) {
        this.active = active;
        this.activity = name;
    }

    /**
     * Call the activity as java object.
     * @param args The method arguments.
     * @return The result.
     * @throws RScriptException
     */
    private Object processAsJavaObject(Object[] args) throws RScriptException {
        try {
            // The name is resolved reflectively on the document's runtime class. A member that is
            // not callable is reported as an activity that cannot be called.
            JavaClassWrapperImpl wrapper = new JavaClassWrapperImpl(active.getClass(), active);
            Object member = wrapper.get(activity);
            if(!(member instanceof Callable)) {
                throw new RScriptException(this, "Activity " + activity  + " cannot be called on the document.");
            }
            return ((Callable)member).call(args);
        } catch (NameRegisterException e) {
            throw new RScriptException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.objects.Callable#call(java.lang.Object[])
     */
    public Object call(Object[] args) throws RScriptException {
        // handle the document internal RScript method.
        if("isFolder".equals(activity)) {
            // Answered directly without looking up activities, so this name never reaches the
            // document's activity table.
            return new BooleanObjectImpl(active instanceof RepositoryFolder);
        }
        if(!(active instanceof Active)) {
            return processAsJavaObject(args);
        }

        Activity found = null;
        try {
            // Lookup order: a named executable activity wins; an unknown or non-executable name
            // falls back to a Java member of the document.
            found = active.getActivityByName(activity);
        } catch (NoSuchActivityException e) {
            return processAsJavaObject(args);
        }
        if(!(found instanceof ExecutableActivity)) {
            return processAsJavaObject(args);
        }
        ExecutableActivity eact = (ExecutableActivity)found;

        InputStream is = null;
        try {
            if(eact.requiresMarshalling()) {
                is = eact.execute(active, prepareInputStreamForMarshallingActivities(eact, args));
            }
            else {
                is = eact.execute(active, prepareInputStreamForNotMarshallingActivities(args));
            }
            // The activity's output stream is returned as the script value, and the caller owns
            // it.
            return is;
        }
        catch(ExecutableActivityException e) {
            throw new RScriptException(this, e);
        } catch (MarshallingException e) {
            throw new RScriptException(this, e);
        }
    }

    /**
     * Prepare input stream for marshalling activity. The passed arguments are processed against
     * the template to check the compatibility.
     * @param eact The activity to prepare the arguments for.
     * @param args The passed arguments.
     * @return The prepared stream.
     * @throws RScriptException
     * @throws MarshallingException
     * @throws ExecutableActivityException
     */
    private InputStream prepareInputStreamForMarshallingActivities(ExecutableActivity eact,
            Object[] args) throws RScriptException, MarshallingException, ExecutableActivityException {
        // With no input template there is nothing to check the arguments against, so they are
        // packaged as for non-marshalling activities.
        InputStream tis = eact.getInputTemplate(active);
        if(tis == null) {
            return prepareInputStreamForNotMarshallingActivities(args);
        }
        
        // check the passed stream against the input object.
        UnmarshallFactory uf = UnmarshallFactory.newInstance();
        Object template = uf.unmarshall(tis);
        Object passed = null;
        
        if(template instanceof ArrayObject) {
            // Array templates take all arguments as elements of the template's element class, then
            // copy the template's annotation onto the result.
            passed = MarshallingUtils.newArrayObject(((ArrayObject)template).getElementClass(),
                    1, args);
            passed = AnnotatedObjectFactory.annotate(passed, ((Annotated)template).getAnnotation());
        }
        else if(template instanceof DataObject) {
            Object[] children = ((DataObject)template).getData();
            // More arguments than template children is an error; each accepted argument takes the
            // annotation of the child at the same position.
            if(args.length > children.length) {
                throw new MarshallingException("Number of passed arguments (" + args.length +
                    ") exceeds the number of activity arguments (" + children.length + ").");
            }
            Object[] passedChildren = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                if(args[i] instanceof ObjectRef) {
                    // References are resolved before annotation, and the resolved value is written
                    // back into the caller's array.
                    args[i] = ((ObjectRef)args[i]).getObject();
                }
                passedChildren[i] = AnnotatedObjectFactory.annotate(args[i], ((Annotated)children[i]).getAnnotation());
            }
            passed = MarshallingUtils.newDataObject(passedChildren);
            passed = AnnotatedObjectFactory.annotate(passed, ((Annotated)template).getAnnotation());
        }
        else {
            switch(args.length) {
            case 0:
                 // With no arguments the marshalled value is the shared null object.
                 passed = NullObjectImpl.NULL;
                break;
            case 1:
                passed = args[0];
                if(passed instanceof InputStream) {
                    // A single stream, bare or wrapped in a Java class wrapper, is passed through
                    // as is, with no template annotation and no marshalling.
                    return (InputStream)passed;
                }
                if(passed instanceof JavaClassWrapper &&
                        ((JavaClassWrapper)passed).getJavaInstance() instanceof InputStream) {
                    return (InputStream)((JavaClassWrapper)passed).getJavaInstance();
                }
                break;
            default:
                passed = new DataObjectImpl(args);
            }
            passed = AnnotatedObjectFactory.annotate(passed, ((Annotated)template).getAnnotation());
        }
        return MarshallingUtils.createMarshallStream(passed);
    }

    /**
     * Prepare the data for activity that does not marshall passed data.
     * @param args The passed arguments.
     * @return The stream.
     * @throws MarshallingException
     */
    private InputStream prepareInputStreamForNotMarshallingActivities(
            Object[] args)
            throws MarshallingException {
        Object data = null;
        switch (args.length) {
        case 0:
            // Zero arguments marshal the shared null object. A single stream, bare or wrapped, is
            // returned as is.
            data = NullObjectImpl.NULL;
            break;
        case 1:
            data = args[0];
            if (data instanceof InputStream) {
                return (InputStream) data;
            }
            if (data instanceof JavaClassWrapper
                    && ((JavaClassWrapper) data).getJavaInstance() instanceof InputStream) {
                return (InputStream) ((JavaClassWrapper) data).getJavaInstance();
            }
            break;
        default:
            data = new DataObjectImpl(args);
        }
        return MarshallingUtils.createMarshallStream(data);
    }
    
    /**
     * Return activity as string.
     * @return The activity name.
     */
    public String toString() {
        return activity;
    }
}
