/*
 * Supplies a default visitor in which every overload does the same thing. It calls acceptChildren
 * on the visited object with this visitor and the unchanged data, and returns that call's result.
 * Subclasses can override only the overloads for the types they care about and inherit this
 * delegation for the rest.
 */
package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;

/**
 * Visitor implementation.
 */
public class VisitorImpl implements Visitor {
    /**
     * Passing this rather than a new VisitorImpl means a subclass instance, with its overrides, is
     * the visitor that acceptChildren receives.
     */
    public Object visit(ByteObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(ShortObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(IntegerObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(LongObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(FloatObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(DoubleObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(BooleanObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(CharObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(StringObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(DataObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    /**
     * The data object is handed on unchanged, so any per-level state has to live inside data
     * itself or in the subclass.
     */
    public Object visit(ArrayObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(NullObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    public Object visit(DocumentObject object, Object data) {
        return object.acceptChildren(this, data);
    }

    /**
     * An override that returns without calling acceptChildren replaces this delegation entirely
     * for that type.
     */
    public Object visit(FolderObject object, Object data) {
        return object.acceptChildren(this, data);
    }
}
