package com.ixnovia.util.container;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Initializer which is based on properties mapping mechanism. This initializer configures a properties object
 * based on setter mapping rules defined in this properties objects.
 * 
 * Properties mapping rules make possible to initialize all kinds of properties like String, int or other class. For
 * every bean property a setter needs to exists. If a new class needs to be initialized, there prefix <i>@</i> is needed
 * in front of the class name e.g. beanName=@com.foo.bar.Bean.
 * 
 * For document initialization $ is needed before the document path and substitues document with the path. If no
 * document is needed use \ as prefix e.g. \beanName=a_property.
 * 
 */
public class PropertiesInitializer implements Initializer {

    /**
     * Shared with nested bean initializers, which read their own prefixed keys and resolve %macro%
     * references against the same object.
     */
    final Properties props;

    /**
     * Unordered set, so setters run in no defined order; a bean must not depend on the order its
     * properties are set.
     */
    final Set setters = new HashSet();

    final String beanClass;

    /**
     * Creates properties Initializer on {@link Properties} object which holds properties which configure this
     * initializer. Only properties with given <code>prefix</code> are interesting for this initializer.
     * 
     * @param props
     *            all properties
     * @param prefix
     *            prefix (required for this initializer)
     */
    public PropertiesInitializer(Properties props, String prefix) {
        // The value stored under the bare prefix key names the bean class, e.g. "x=@com.foo.Bar".
        this( props, prefix, props.getProperty( prefix ) );
    }
    
    public PropertiesInitializer(Properties props, String prefix, String beanClass ) {
        this.props = props;
        // The "@" marker is removed here because a nested BeanSetter passes its raw value, after
        // the factory has already removed one "@".
        if ( beanClass != null && beanClass.startsWith( "@" ) ) {
            beanClass = beanClass.substring( 1 );
        }
        this.beanClass = beanClass;
        SetterFactory fact = new SetterFactory();
        for ( Iterator iter = props.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = ( Map.Entry ) iter.next();
            String prop = entry.getKey().toString();
            // A key matches only when the prefix ends at a dot boundary, so prefix "a" does not
            // pick up keys beginning "ab".
            if ( prop.startsWith( prefix ) && ( prefix.length() == 0 || prefix.endsWith( "." )
                    || prop.length() == prefix.length() || prop.charAt( prefix.length() ) == '.' ) ) {
                String arg = prop.substring( prefix.length() );
                // The bare prefix key holds the class name, not a property.
                if ( "".equals( arg ) ) {
                    continue;
                }
                if ( arg.startsWith( "." ) ) {
                    arg = arg.substring( 1 );
                }
                // Keys with a dot outside brackets belong to a nested bean and are set by that
                // bean's own initializer. For example "x.a.b" is skipped for prefix "x" but
                // handled as "b" by the initializer for "x.a".
                if ( isNestedProperty( arg ) ) {
                    continue;
                }
                String val = entry.getValue().toString();
                setters.add( fact.construct( prop, prefix, replaceMacros( val ) ) );
            }
        }
    }

    /**
     * Returns the index of the first '%' that is not preceded by a backslash, or -1. For example
     * "a\%b%" gives 4. An escaped '%' with no later unescaped one falls through to a non-negative
     * wrong value, because -1 + 1 is added.
     */
    private int consumePercent(String s) {
        int pos = s.indexOf( '%' );
        if ( pos < 0 ) {
            return -1;
        }
        if ( pos > 0 && s.charAt(pos-1) == '\\' ) {
            s = s.substring(pos + 1);
            pos += consumePercent(s) + 1;
        }
        return pos;
    }

    /**
     * Replaces %name% with the value of property name, or with "" if it is undefined, and expands
     * nested macros in that value. It then repeats on the rest of the string and finally turns
     * "\%" into "%". A macro that refers to itself recurses without end.
     */
    private String replaceMacros(String val) {
        int bpos = consumePercent( val );
        if ( bpos < 0 ) {
            return val;
        }
        String macro = val.substring( bpos + 1 );
        int epos = consumePercent( macro );
        if ( epos < 0 ) {
            return val;
        }
        macro = macro.substring( 0, epos );
        String subst = props.getProperty( macro, "" );
        subst = replaceMacros( subst );
        // The +2 skips the two '%' delimiters. For example "a%k%b" with k=V gives "aVb".
        val = val.substring( 0, bpos ) + subst + val.substring( bpos + epos + 2 );
        val = replaceMacros( val );
        return val.replaceAll( "\\\\%", "%" );
    }

    /**
     * True when a dot occurs at bracket depth 0, so dots inside a map key such as "m[a.b]" do not
     * count.
     */
    private boolean isNestedProperty(String prop) {
        int brackets = 0;
        for ( int i = 0; i < prop.length(); i++ ) {
            char c = prop.charAt( i );
            if ( brackets == 0 && c == '.' ) {
                return true;
            }
            if ( c == '[' ) {
                brackets++;
            }
            if ( c == ']' ) {
                brackets--;
            }
        }
        return false;
    }

    public Object newInstance() throws Exception {
        Class cls = Class.forName( beanClass );
        return newInstance(cls);
    }

    public Object newInstance(Class cls) throws Exception {
        return newInstance( cls, RepositoryController.getCurrentSession() );
    }

    public Object newInstance( Class cls, RepositoryHandler session ) throws Exception {
        // Needs a public no-argument constructor.
        Object inst = cls.newInstance();
        for ( Iterator iter = setters.iterator(); iter.hasNext(); ) {
            Setter setter = ( Setter ) iter.next();
            setter.set( inst, session );
        }
        return inst;
    }


    /**
     * Setter is bean initialization mechanism. Setter is used to set some value for one property. Several properties
     * are processed in this class.
     * 
     */
    abstract class Setter {

        final String methodName;

        final String property;

        final String key;

        final String value;

        /**
         * Turns the bean property into a setter name. For example "x.name" with prefix "x" gives
         * "setName", and "x.map[k]" gives method "setMap" with key "k". An empty property name
         * fails in substring(0, 1).
         */
        protected Setter( String property, String prefix, String value ) {
            this.property = property;
            String beanProp = property.substring( prefix.length() );
            if ( beanProp.startsWith( "." ) ) {
                beanProp = beanProp.substring( 1 );
            }
            String firstLetter = beanProp.substring( 0, 1 );
            firstLetter = firstLetter.toUpperCase();
            String setterName = "set" + firstLetter + beanProp.substring( 1 );
            key = getKeyToMap( setterName );
            methodName = getMethodName( setterName );
            this.value = value;
        }

        abstract void set( Object instance, RepositoryHandler session ) throws Exception ;

        /**
         * Assumes the name ends with ']' and takes everything between the first '[' and the last
         * character.
         */
        String getKeyToMap( String methName ) {
            int bp = methName.indexOf( '[' );
            if ( bp < 0 ) {
                return null;
            }
            return methName.substring( bp + 1, methName.length() - 1 );
        }

        String getMethodName( String methName ) {
            int bp = methName.indexOf( '[' );
            if ( bp < 0 ) {
                return methName;
            }
            return methName.substring( 0, bp );
        }

    }

    /**
     * Plain String setter which sets property with String values.
     * 
     */
    class StringSetter extends Setter {

        public StringSetter( String property, String prefix, String value ) {
            super( property, prefix, value );
        }

        /**
         * A keyed property calls a two-argument setter (String key, String value). Otherwise it
         * calls a single-String setter. Both are looked up by exact parameter types.
         */
        void set( Object instance, RepositoryHandler session ) throws Exception {
            Method m;
            if ( key != null ) {
                m = instance.getClass().getMethod( methodName, new Class[] { String.class, String.class } );
                m.invoke( instance, new Object[] { key, value.toString() } );
            } else {
                m = instance.getClass().getMethod( methodName, new Class[] { String.class } );
                m.invoke( instance, new Object[] { value.toString() } );
            }
        }

    }

    /**
     * String setter generator. {SetterFactory} uses this factory to create new instances of the {StringSetter} with
     * little bit different properties.
     * 
     */
    class StringSetterConstructor implements SetterConstructor {

        public Setter newSetter( String property, String prefix, String value ) {
            return new StringSetter( property, prefix, value );
        }

    }

    /**
     * BeanSetter is setter which handles JavaBeans property initialization. If property begins with @ sign class must be
     * instantiated and set as property.
     * 
     */
    class BeanSetter extends Setter {

        final PropertiesInitializer nestedInit;

        public BeanSetter( String property, String prefix, String value ) {
            super( property, prefix, value );
            // The nested initializer uses the full key as its prefix, so "x.b=@C" is configured by
            // the "x.b.*" keys.
            nestedInit = new PropertiesInitializer( props, property, value );
        }

        void set( Object instance, RepositoryHandler session ) throws Exception {
            // A new nested bean is built on every set call, so each parent instance gets its own
            // copy.
            Object bean = nestedInit.newInstance();
            Method m;
            if ( key != null ) {
                // The setter must be declared with Object parameters, because getMethod matches
                // parameter types exactly.
                m = instance.getClass().getMethod( methodName, new Class[] { String.class, Object.class } );
                m.invoke( instance, new Object[] { key, bean } );
            } else {
                m = instance.getClass().getMethod( methodName, new Class[] { Object.class } );
                m.invoke( instance, new Object[] { bean } );
            }
        }

    }

    /**
     * BeanSetter generator. This class is used from the {SetterFactory}
     * 
     */
    class BeanSetterConstructor implements SetterConstructor

    {

        public Setter newSetter( String property, String prefix, String value ) {
            return new BeanSetter( property, prefix, value );
        }

    }

    /**
     * DocumentSetter finds document referenced by path value and sets it to the bean as property value object.
     * 
     */
    class DocumentSetter extends Setter {

        final String path;

        public DocumentSetter( String property, String prefix, String value ) {
            super( property, prefix, value );
            path = value;
        }

        void set( Object instance, RepositoryHandler session ) throws Exception {
            Method m;
            // Resolved at set time through the given session, which may be null when there is no
            // current session.
            RepositoryDocument doc = session.getDocument( path );
            if ( key != null ) {
                m = instance.getClass().getMethod( methodName, new Class[] { String.class, RepositoryDocument.class } );
                m.invoke( instance, new Object[] { key, doc } );
            } else {
                m = instance.getClass().getMethod( methodName, new Class[] { RepositoryDocument.class } );
                m.invoke( instance, new Object[] { doc } );
            }
        }

    }

    /**
     * DocumentSetter generator. This class is used from the {SetterFactory}
     * 
     */
    class DocumentSetterConstructor implements SetterConstructor {

        public Setter newSetter( String property, String prefix, String value ) {
            return new DocumentSetter( property, prefix, value );
        }

    }

    /**
     * SetterFactory is used to determine setter type. If no value prefix is found whole property is interpreted to
     * String.
     * 
     */
    class SetterFactory {

        final Map setters = new HashMap();

        SetterFactory() {
            setters.put( "@", new BeanSetterConstructor() );
            setters.put( "$", new DocumentSetterConstructor() );
            setters.put( "\\", new StringSetterConstructor() );
        }

        /**
         * The first character selects the setter type and is then stripped. Any other first
         * character, or an empty value, gives a plain String setter. "\" lets a literal value
         * begin with "@" or "$".
         */
        Setter construct( String property, String prefix, String value ) {
            String setterKey = "".equals( value ) ? "" : value.substring( 0, 1 );
            SetterConstructor constr = ( SetterConstructor ) setters.get( setterKey );
            if ( constr == null ) {
                return new StringSetterConstructor().newSetter( property, prefix, value );
            }
            return constr.newSetter( property, prefix, value.substring( 1 ) );
        }

    }

    /**
     * SetterConstructor is interface which defines how new instances of the Setter are created.
     * 
     */
    interface SetterConstructor {

        abstract Setter newSetter( String property, String prefix, String value );

    }
}
