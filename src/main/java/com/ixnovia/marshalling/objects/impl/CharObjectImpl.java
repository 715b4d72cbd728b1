/*
 * Character value type of the marshalling framework, holding one Character built from a char, a
 * string, or another character object. String input is reduced to a single character, and empty
 * text gives the NUL character. Equality also accepts a plain Character. The nested Factory builds
 * instances directly, from a marshalled stream through the shared marshalled-object factory, or
 * from text typed into its editor.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.CharObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.TextFieldEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class CharObjectImpl extends PrimitiveTypeImpl implements CharObject {
    
    private Character value;
    /**
     * ZERO holds the NUL character and is what getDefault reports.
     */
    public static final CharObject ZERO = new CharObjectImpl( (char)0 );

    public Object getDefault() {
        return ZERO;
    }

    public CharObjectImpl () {
        value = new Character( (char)0 );
    }

    public CharObjectImpl ( char value ) {
        this.value = new Character( value );
    }

    public CharObjectImpl ( Character value ) {
        this.value = value;
    }
    
    public CharObjectImpl ( StringObject value ) {
        this( value.getString() );
    }

    /**
     * Only one character is kept: "abc" gives 'a', and empty text gives NUL. In the quoted form
     * only the character after the opening quote is taken, so "'xy'" gives 'x'.
     */
    public CharObjectImpl ( String value ) {
        char [] chars = new char[]{ '\0' };
        // a quoted literal like 'x' yields the character inside the quotes
        if ( value.length() == 0 )
            chars[0] = '\0';
        else if ( value.charAt( 0 ) == '\'' && value.charAt( value.length()-1 ) == '\'' )
            value.getChars( 1, 2, chars, 0 );
        else
            value.getChars( 0, 1, chars, 0 );
        this.value = new Character( chars[0] );
    }
    
    public CharObjectImpl ( CharObject cho ) {
        // Takes the other object's Character as is instead of building a new one.
        this.value = cho.getCharacter();
    }
    
    public CharObjectImpl( DataObject value ) throws MarshallingException {
        this( value.toString() );
    }

    public Character getCharacter() {
        return value;
    }
    
    public Object cast( Object o ) throws ClassCastException {
        // Only the first character of o's text is kept, so "hello" casts to 'h', and the new
        // object is passed with o to AnnotatedObjectFactory.adopt.
        return AnnotatedObjectFactory.adopt( new CharObjectImpl( o.toString().charAt( 0 ) ), o );
    }

    /**
     * Primitive char arrays get the raw value, a Character or supertype component gets the
     * wrapper, and other component types are rejected.
     */
    public void insertToArray( Object array, int index, Class castClass ) throws ClassCastException {
        if ( castClass.equals( char.class ) )
            Array.setChar( array, index, value.charValue() );
        else if ( castClass.isAssignableFrom( Character.class ) )
            Array.set( array, index, value );
        else
            throw new ClassCastException( "Bad cast." );
    }


    public String toString () {
        return value.toString();
    }
    
    public boolean equals( Object obj ) {
        try {
            // A raw Character is compared directly before any unwrapping, so an object holding 'a'
            // equals Character 'a'.
            if ( obj instanceof Character )
                return obj.equals( value );
            // References are resolved to their target, and a target that cannot be resolved counts
            // as unequal.
            if ( obj instanceof ObjectRef )
                obj = ((ObjectRef)obj).getObject();
            if ( ! ( obj instanceof CharObject ) )
                return false;
            return ((CharObject)obj).getCharacter().equals( value );
        } catch ( RScriptException e ) {
            return false;
        }
    }
    
    public int hashCode() {
        // Character's own hash, so instances with equal characters hash alike.
        if ( value != null )
            return value.hashCode();
        return super.hashCode();
    }

    public Object accept(Visitor visitor, Object data ) {
        // A set proxy is visited instead of this object, and data is returned unchanged.
        Object proxy = getProxyObject();
        if ( proxy == null )
            visitor.visit( this, data );
        else
            visitor.visit( (CharObject)proxy, data );
        return data;
    }

    public Object acceptChildren(Visitor visitor, Object data) {
        return data;
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }
    
    public static Class getFactoryClass() {
        return Factory.class;
    }

    public static class Factory extends AbstractMarshalledObject.Factory implements CharObjectFactory {
        
        public Object newObject( String className, Object [] args ) throws MarshallingException {
            // The requested class name is replaced with CharObjectImpl's, so the shared factory is
            // always asked for this class.
            return super.newObject( CharObjectImpl.class.getName(), args );
        }
        
        public String getDefaultClass() {
            return CharObjectImpl.class.getName();
        }

        public CharObject newCharObject() {
            // Returns a new NUL-valued instance rather than the shared ZERO.
            return new CharObjectImpl();
        }

        public CharObject newCharObject(char value) {
            return new CharObjectImpl( value );
        }

        public CharObject newCharObject(String value) throws MarshallingException {
            return new CharObjectImpl( value );
        }

        public CharObject newCharObject(CharObject value) {
            return new CharObjectImpl( value );
        }

        public CharObject newCharObject(InputStream is) throws MarshallingException {
            // Unmarshals through newObject and accepts only a CharObject result.
            Object um = newObject( is );
            if ( um instanceof CharObject )
                return (CharObject)um;
            throw new MarshallingException( "Input stream contains no " + CharObject.class.getName() + " instance." );
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier ) throws ObjectEditorException {
            return new TextFieldEditor( object, modifier ) {
                // Typed text follows the string constructor's rules, so only its first character,
                // or the one inside quotes, is kept.
                protected Object prepareObject(String s) {
                    return new CharObjectImpl( s );
                }
            };
        }


    }
}
