/*
 * Boolean value type of the marshalling framework, with shared TRUE and FALSE instances that the
 * factory returns for every value it builds or parses. The constructors accept booleans, strings,
 * and other boolean or data objects, and reduce each to a Boolean. Equality compares by text as
 * well as by value, so strings and references to booleans can match. The nested BooleanFactory
 * turns arguments or a marshalled input stream into one of the two singletons, keeps annotated
 * instances as they are, and supplies a BooleanObjectEditor.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.BooleanObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.BooleanObjectEditor;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class BooleanObjectImpl extends PrimitiveTypeImpl implements BooleanObject {
    
    public static final BooleanObject TRUE = new BooleanObjectImpl( true );
    public static final BooleanObject FALSE = new BooleanObjectImpl( false );
    /**
     * ZERO is the same instance as FALSE, so false serves as this type's zero value.
     */
    public static final BooleanObject ZERO = FALSE;
    private Boolean value;

    public Object getDefault() {
        return FALSE;
    }

    public BooleanObjectImpl () {
        value = new Boolean( false );
    }

    public BooleanObjectImpl ( boolean value ) {
        this.value = new Boolean( value );
    }

    public BooleanObjectImpl ( Boolean value ) {
        this.value = value;
    }
    
    public BooleanObjectImpl ( StringObject value ) {
        this( value.getString() );
    }

    /**
     * Boolean.valueOf ignores case and treats anything but "true" as false: "TRUE" gives true,
     * while "yes" or null gives false.
     */
    public BooleanObjectImpl ( String value ) {
        this.value = Boolean.valueOf( value );
    }
    
    public BooleanObjectImpl ( BooleanObject value ) {
        this.value = new Boolean( value.getBoolean() );
    }
    
    /**
     * Goes through the object's text, so the string constructor's rules apply to whatever toString
     * returns.
     */
    public BooleanObjectImpl( DataObject value ) throws MarshallingException {
        this( value.toString() );
    }

    public Boolean getBoolean() {
        return value;
    }
    
    /**
     * Any object whose text is "true" in any letter case maps to TRUE, and everything else maps to
     * FALSE. The chosen singleton is passed with o to AnnotatedObjectFactory.adopt, and adopt's
     * result is returned.
     */
    public Object cast( Object o ) throws ClassCastException {
        if ( o.toString().compareToIgnoreCase( "true" ) == 0 )
            return AnnotatedObjectFactory.adopt( TRUE, o );
        else
            return AnnotatedObjectFactory.adopt( FALSE, o );
    }

    /**
     * A primitive boolean component type gets the unboxed value, Boolean or any supertype such as
     * Object gets the wrapper itself, and every other component type is rejected.
     */
    public void insertToArray( Object array, int index, Class castClass ) throws ClassCastException {
        if ( castClass.equals( boolean.class ) )
            Array.setBoolean( array, index, value.booleanValue() );
        else if ( castClass.isAssignableFrom( Boolean.class ) )
            Array.set( array, index, value );
        else
            throw new ClassCastException( "Bad cast." );
    }
    
    public String toString () {
        return value.toString();
    }
    
    public boolean equals( Object obj ) {
        try {
            if ( obj instanceof ObjectRef )
                obj = ((ObjectRef)obj).getObject();
            // The text check lets non-boolean objects match. A string "TRUE" lower-cases to
            // "true", which equals this object's text when the value is true.
            if ( toString().equals( obj.toString().toLowerCase() ) )
                return true;
            // Past the text check, only another BooleanObject holding an equal Boolean can match.
            if ( ! ( obj instanceof BooleanObject ) )
                return false;
            return ((BooleanObject)obj).getBoolean().equals( value );
        } catch ( RScriptException e ) {
            return false;
        }
    }
    
    public int hashCode() {
        // Uses the Boolean's hash so that instances with equal values hash alike.
        if ( value != null )
            return value.hashCode();
        return super.hashCode();
    }

    public Object accept(Visitor visitor, Object data ) {
        // When a proxy is set, the visitor sees the proxy in place of this object, and data is
        // returned unchanged.
        Object proxy = getProxyObject();
        if ( proxy == null )
            visitor.visit( this, data );
        else
            visitor.visit( (BooleanObject)proxy, data );
        return data;
    }

    public Object acceptChildren(Visitor visitor, Object data) {
        // Booleans are leaves, so there are no children to visit.
        return data;
    }

    public Class getObjectFactoryClass() {
        return BooleanFactory.class;
    }
    
    public static Class getFactoryClass() {
        return BooleanFactory.class;
    }
    
    public static final class BooleanFactory extends AbstractObjectFactory implements BooleanObjectFactory {
        
        public Object newObject(String className, Object [] args ) throws MarshallingException {
            // At most one argument is allowed: none yields FALSE, and a single argument is
            // converted by the steps below.
            if ( args.length > 1 )
                throw new MarshallingException( "Bad number arguments (" + args.length + ") for BooleanObject factory." );
            if ( args.length == 0 )
                return FALSE;
            // A stream is unmarshalled first and the result written back into args[0]. This
            // changes the caller's array, and the checks below run on the unmarshalled object.
            if ( args.length == 1 && args[0] instanceof InputStream )
                args[0] = UnmarshallFactory.newInstance().unmarshall( (InputStream)args[0] );
            // An annotated BooleanObject is returned as is, keeping its annotations. Any other
            // argument becomes TRUE only if TRUE.equals accepts it, such as the string "True" or
            // an unannotated true object; otherwise it becomes FALSE.
            if ( args[0] instanceof BooleanObject && args[0] instanceof Annotated )
                return args[0];
            else if ( TRUE.equals( args[0] ) )
                return TRUE;
            return FALSE;
        }
        
        public String getDefaultClass() {
            return BooleanObjectImpl.class.getName();
        }
        
        public BooleanObject getTrue() {
            return TRUE;
        }
        
        public BooleanObject getFalse() {
            return FALSE;
        }

        /**
         * Stricter than the string constructor: only "true" or "false" in any case are accepted,
         * and other text such as "yes" throws.
         */
        public BooleanObject getBooleanObject(String value) throws MarshallingException {
            if ( value.equalsIgnoreCase( "true" ) )
                return TRUE;
            else if ( value.equalsIgnoreCase( "false" ) )
                return FALSE;
            throw new MarshallingException( "Cannot parse a boolan value. Expects true or false" );
        }

        public BooleanObject getBooleanObject(InputStream is) throws MarshallingException {
            // The stream goes through newObject, and the result's value is then mapped onto the
            // TRUE or FALSE singleton, so an annotated instance is not returned here.
            Object obj = newObject( is );
            if ( obj instanceof BooleanObject ) {
                BooleanObject bo = (BooleanObject)obj;
                return bo.getBoolean().booleanValue() ? TRUE : FALSE;
            }
            else
                throw new MarshallingException( "Input stream contain no marshalled " + BooleanObject.class.getName() + " object." );
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier ) throws ObjectEditorException  {
            return new BooleanObjectEditor( object, modifier );
        }

    }

}
