/*
 * Walks a visitable object graph and collects each node whose annotation matches a Metadata query
 * passed as the visit data. Each visit method checks the node first, then has it pass the same
 * visitor and data to its children. Matches therefore accumulate in pre-order, a parent before its
 * descendants. The static helpers create a fresh visitor per search, so separate searches never
 * share results, and return what was collected as an array.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.Visitor;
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
import com.ixnovia.marshalling.objects.Visitable;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

public class FindObjectVisitor implements Visitor {

    /**
     * Holds matches in the order found. The list only grows, so reusing one visitor for two
     * traversals returns the matches of both.
     */
    private List result = new ArrayList();

    public static Object[] find(Visitable obj, Object data) {
        FindObjectVisitor vis = new FindObjectVisitor();
        obj.accept(vis, data);
        return vis.getResult();
    }

    /**
     * Only the last constructor argument is set, to uri, and the rest are null. Whether a node
     * matches is decided by Metadata.match.
     */
    public static Object[] findByLocation(Visitable obj, String uri) {
        Metadata mtd = new DefaultMetadata(null, null, null, null, null,
                null, null, null, null, uri);
        return find(obj, mtd);
    }

    /**
     * Works like findByLocation, except that only the first argument, name, is set.
     */
    public static Object[] findByName(Visitable obj, String name) {
        Metadata mtd = new DefaultMetadata(name, null, null, null, null,
                null, null, null, null, null);
        return find(obj, mtd);
    }

    /**
     * Nothing is recorded unless data is a Metadata and the node is Annotated. A node annotated
     * with Metadata is kept when its match accepts the query. Otherwise the node's string form is
     * compared with the query's name, so a DoubleObject holding 2.5 matches a query named "2.5".
     */
    private void checkObject(Object o, Object data) {
        if ((data instanceof Metadata) && (o instanceof Annotated)) {
            Object annot = ((Annotated)o).getAnnotation();
            if (annot instanceof Metadata) {
                Metadata mtd = (Metadata)annot;
                if (mtd.match((Metadata) data))
                    result.add(o);
            }
            else {
                if (o.toString().equals(((Metadata)data).getName()))
                    result.add(o);
            }
        }
    }

    public Object[] getResult() {
        return result.toArray(new Object[result.size()]);
    }

    /**
     * Nodes that do not match are still descended into, so a match below an unmatched parent is
     * found. Data is returned unchanged. Every other visit method repeats these same steps.
     */
    public Object visit(ByteObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(ShortObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(IntegerObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(LongObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(FloatObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(DoubleObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(BooleanObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(CharObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(StringObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(DataObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(ArrayObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(NullObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(DocumentObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

    public Object visit(FolderObject o, Object data) {
        checkObject(o, data);
        o.acceptChildren(this, data);
        return data;
    }

}
