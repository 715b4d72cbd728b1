package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;

/**
 * The wrapper of array objects that allows to access array fields using method
 * call <code>field(NUMBER)</code> and the array size using <code>size()</code>.
 * 
 *  
 */
public class DataObjectMethodWrapper implements Callable {

    /**
     * The wrapped data object.
     */
    private final DataObject dataObject;

    /**
     * The name of called method.
     */
    private final String method;

    /**
     * @param dataObject The data object.
     * @param method The method to call.
     */
    public DataObjectMethodWrapper(DataObject dataObject, String method) {
        this.dataObject = dataObject;
        this.method = method;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixnovia.marshalling.objects.Callable#call(java.lang.Object[])
     */
    public Object call(Object[] args) throws RScriptException {
        if ("field".equals(method)) {
            if (args.length == 0)
                throw new RScriptException("Invalid number of arguments");

            // A reference is resolved to its target before the type test, and the resolved value
            // is written back into the caller's array.
            if(args[0] instanceof ObjectRef) {
                args[0] = ((ObjectRef)args[0]).getObject();
            }
            if (args[0] instanceof NumberObject) { 
                NumberObject index = (NumberObject) args[0];
                // The number is truncated to int. An index outside 0..size-1 throws
                // ArrayIndexOutOfBoundsException rather than RScriptException.
                return dataObject.getData()[index.getNumber().intValue()];
            }
            throw new RScriptException("Invalid index");
        }
        if("size".equals(method)) {
            // Size is read from a fresh copy of the data on every call.
            return MarshallingUtils.newIntegerObject(dataObject.getData().length);
        }
        throw new RScriptException("Unknown method " + method);
    }
}
