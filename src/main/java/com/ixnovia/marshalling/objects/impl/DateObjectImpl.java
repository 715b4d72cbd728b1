package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DateObject;
import com.ixnovia.marshalling.objects.DateObjectFactory;
import com.ixnovia.marshalling.objects.LongObject;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * The object instance is created by {@link DateObjectFactory}.
 */
public class DateObjectImpl extends AbstractMarshalledObject implements DateObject {
    /** The date content of the object. */
    private final Date date;

    /**
     * Create the object on the given date.
     * @param date The date.
     */
    public DateObjectImpl(Date date) {
        super();
        this.date = date;
    }

    /**
     * Create the object from its marshalled form.
     * @param time The marshalled long.
     */
    private DateObjectImpl(LongObject time) {
        // Inverse of marshallContent: the long is milliseconds since the epoch, e.g. 0 gives
        // 1970-01-01T00:00:00Z.
        this.date = new Date(time.getLong().longValue());
    }

    /**
     * @see com.ixnovia.marshalling.MarshalledObject#marshallContent(org.w3c.dom.Element,
     *  com.ixnovia.marshalling.InstanceTable)
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        // The date is stored as a single long child element holding getTime(). The factory's
        // newObject expects exactly this form.
        parent.appendChild(MarshallingUtils.newLongObject(date.getTime()).marshall( 
                parent.getOwnerDocument(), table));
        
    }

    /**
     * @see com.ixnovia.marshalling.AbstractMarshalledObject#getObjectFactoryClass()
     */
    public Class getObjectFactoryClass() {
        return DateObjectImpl.Factory.class;
    }

    /**
     * @return The impl class as {@link AbstractObjectFactory}.
     */
    public static Class getFactoryClass() {
        return Factory.class;
    }
    
    /**
     * @return The internal date instance.
     */
    public Date getDate() {
        return date;
    }
    
    /**
     * @return The hash code of the internal date.
     */
    public int hashCode() {
        return date.hashCode();
    }
    
    /**
     * Compare the internal date with the given object.
     *
     * @param   obj   the reference object with which to compare.
     * @return  <code>true</code> if the internal date equals the obj
     *          argument; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        // Compares the wrapped date with the argument itself, or with the argument's wrapped date
        // when the argument is another DateObjectImpl.
        if (obj instanceof DateObjectImpl) {
            return date.equals(((DateObjectImpl) obj).date);
        }
        return date.equals(obj);
    }

    /**
     * @return The string representation of the internal date.
     */
    public String toString() {
        return date.toString();
    }

    /** Factory for returning the basic {@link DateObjectImpl} class. */ 
    public static class Factory extends AbstractObjectFactory 
        implements DateObjectFactory {

        /**
         * @see com.ixnovia.marshalling.AbstractObjectFactory#newObject(java.lang.String,
         *  java.lang.Object[])
         */
        public Object newObject(String className, Object[] args) throws MarshallingException {
            // Any other shape, such as no arguments or a non-long child, is rejected before
            // construction.
            if(args.length != 1 || !(args[0] instanceof LongObject)) {
                throw new MarshallingException("bad marshalled form");
            }
            return new DateObjectImpl((LongObject)args[0]);
        }

        /**
         * @see com.ixnovia.marshalling.AbstractObjectFactory#getDefaultClass()
         */
        public String getDefaultClass() {
            return DateObjectImpl.class.getName();
        }

        /**
         * @see com.ixnovia.marshalling.objects.DateObjectFactory#newDateObject(java.util.Date)
         */
        public DateObject newDateObject(Date date) {
            return new DateObjectImpl(date);
        }

    }

}
