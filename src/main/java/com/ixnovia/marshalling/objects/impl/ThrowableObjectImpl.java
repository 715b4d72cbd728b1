/*
 * Carries an error either as a live Throwable or as a detached message and report pair, and
 * marshals it so the factory can rebuild it. When a throwable is held, message and report come
 * from it on each call, with the report being a freshly printed stack trace; the stored strings
 * are then ignored. Marshalling appends the message, the report and, only when there is a
 * throwable, a lite serializable copy of it, so there are two or three children. The factory's
 * newObject accepts zero, two or three arguments. Its editor shows a string but never replaces the
 * edited object.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.SerializableObject;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.marshalling.objects.ThrowableObjectFactory;
import com.ixnovia.marshalling.objects.editors.StringObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Element;

public class ThrowableObjectImpl extends AbstractMarshalledObject implements ThrowableObject {
    /**
     * Stack-trace text given to the two-string constructor; used only while t is null.
     */
    private String report;
    private String message;

    /**
     * The wrapped throwable, or null when this object was created
     * from a message and a report. When set, message and report
     * are taken from the throwable.
     */
    private Throwable t;

    /**
     * Leaves message, report and t all null, so both getters return null.
     */
    public ThrowableObjectImpl() {
    }

    public ThrowableObjectImpl(String message, String report) {
        this.report = report;
        this.message = message;
        t = null;
    }

    public ThrowableObjectImpl(Throwable t) {
        this.t = t;
    }


    public Throwable getThrowable() {
        return t;
    }

    public String getReport() {
        // The stack trace is printed into a StringWriter on every call, so the text is rebuilt
        // each time rather than cached.
        if (t != null) {
            Writer wr = new StringWriter();
            t.printStackTrace(new PrintWriter(wr));
            return wr.toString();
        }
        else
            return report;
    }



    public String getMessage() {
        if (t != null) return t.getMessage();
        else return message;
    }

    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        // Message and report are marshalled as strings; a wrapped throwable
        // is additionally marshalled as a lite serializable object.
        parent.appendChild(MarshallingUtils.newStringObject(getMessage()).marshall(parent.getOwnerDocument(), table));
        parent.appendChild(MarshallingUtils.newStringObject(getReport()).marshall(parent.getOwnerDocument(), table));
        if (t != null) {
            SerializableObject tObj =  MarshallingUtils.newSerializableObject(t);
            tObj.setLiteMarshalling(true);
            parent.appendChild(tObj.marshall(parent.getOwnerDocument(), table));
        }


    }

    /**
     * Gets the factory class.
     */
    public Class getObjectFactoryClass() {
        return Factory.class;
    }


    /**
     * Gets the factory class.
     */
    public static Class getFactoryClass() {
        return Factory.class;
    }

    /**
     * Returns the throwable's report.
     */
    public String toString() {
        return getReport();
    }


    public static class Factory extends AbstractObjectFactory implements ThrowableObjectFactory {
        public Object newObject(String className, Object[] args) throws MarshallingException
        {
            // Any argument count other than 0, 2 or 3 falls through to the MarshallingException
            // below.
            if (args.length == 0) return new ThrowableObjectImpl();
            if (args.length == 2) return new ThrowableObjectImpl(args[0].toString(), args[1].toString());
            if (args.length == 3) {
                // With three arguments, a Throwable third argument wins and the two strings are
                // dropped, since message and report then come from it. Any other third argument is
                // ignored, and the first two become message and report.
                if (args[2] instanceof Throwable)
                    return new ThrowableObjectImpl((Throwable) args[2]);
                else
                    return new ThrowableObjectImpl(args[0].toString(), args[1].toString());
            }
            throw new MarshallingException("Illegal marshalled form");
        }

        public String getDefaultClass() {
            return ThrowableObjectImpl.class.getName();
        }

        public ThrowableObject newThrowableObject() {
            return new ThrowableObjectImpl();
        }

        public ThrowableObject newThrowableObject(Throwable t) {
            return new ThrowableObjectImpl(t);
        }

        public ThrowableObject newThrowableObject(String message, String report) {
            return new ThrowableObjectImpl(message, report);
        }

        /**
         * Creates a string editor that leaves the edited object unchanged.
         * @throws com.ixnovia.metadata.objecteditor.ObjectEditorException
         */
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier)
                throws ObjectEditorException {
            return new StringObjectEditor(object, modifier, new Dimension(100, 25)) {
                              protected Object prepareObject(String s) {
                                      // Returns the edited object itself, so whatever text is
                                      // entered, the result is still the original throwable
                                      // object.
                                      return this.object;
                              }
            };
        }
    }
}
