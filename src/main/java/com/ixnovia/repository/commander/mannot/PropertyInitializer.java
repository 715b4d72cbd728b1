/*
 * Contract for a source of property values. offerProperties returns a map of offered choices,
 * initialize fills XMLProperties under a key, and getPreferredType reports SCALAR, ARRAY or
 * PROPERTIES. Failures use the checked Trauma, wrappable as Runtime, and XMLPropsTrauma records
 * the failing property name.
 */
package com.ixnovia.repository.commander.mannot;

import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.util.Map;

public interface PropertyInitializer {
    
    public void initialize( XMLProperties props, String key) throws PropertyInitializer.Trauma;

    public Map offerProperties() throws PropertyInitializer.Trauma;

    public int getPreferredType();
    public static final int
            SCALAR = 0,
            ARRAY = 1,
            PROPERTIES = 2;

    public class Trauma extends Exception {
        public final class Runtime extends RuntimeTrauma{
            public Trauma trauma = Trauma.this;
        }

        public Trauma(String message, Throwable cause) {
            super( message, cause);
        }
    }

    public class XMLPropsTrauma extends Trauma {
        public final class Runtime extends RuntimeTrauma{
            public XMLPropsTrauma trauma = XMLPropsTrauma.this;
        }

        public interface Diag {
            /**
             * Callback that receives the trauma, a caller context, the property name and the
             * XMLProperties cause.
             */
            public Object xmlPropsTrauma( XMLPropsTrauma xpt, Object diagCtx, String property, XMLProperties.TraumaBase cause);
        }
        private final String property;
        public XMLPropsTrauma(String property, XMLProperties.TraumaBase cause ) {
            // For the property "title", the message reads "property=title".
            super( "property=" + property, cause);
            this.property = property;
        }

        /**
         * Hands this trauma's details to the Diag and returns its result; the cast relies on the
         * constructor's cause type.
         */
        public Object diag( Diag diag, Object diagCtx) {
            return diag.xmlPropsTrauma( this, diagCtx, property, (XMLProperties.TraumaBase) getCause());
        }
    }

}
