package com.ixnovia.metadata.objecteditor;

import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.InstanceTableImpl;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.Visitable;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An implementation of modifier interface.
 * 
 * The DOMObjectModifier modifies root object and changes its subobject and
 * updates associated DOM node.
 */
public class DOMObjectModifier extends AbstractModifier {

    /**
     * <code>newData<code> - the current unsubmited data
     */
    protected Marshalled newData;
    
    /**
     * <code>isSubmitted<code> - a boolean state indicating whether newData was
     * marshalled (and the root object changed) or not.
     */
    protected boolean isSubmitted = false;

    /**
     * Creates an instance of the modifier.
     * 
     * <p>
     * Given <code>root</code> instance mustn't be <code>null</code>,
     * and its class must implement (or extend a class which implements) the
     * <code>Marshalled</code> and <code>Visitable</code> interfaces
     * otherwise an <code>ObjectEditorException</code> is thrown.
     * 
     * <p>
     * Given <code>subObject</code> instance can be <code>null</code> (meaning
     * that the root object is being edited).
     * 
     * @param root a root object being edited
     * @param subObject a sub-object being edited
     * @throws ObjectEditorException the Modifier cannot be created
     */
    public DOMObjectModifier(Object root, Object subObject) throws ObjectEditorException {
        // The superclass stores the fields first; a root that fails these checks still causes an
        // exception, so no modifier is built.
        super(root, subObject);
        if (!(root instanceof Marshalled)) {
            throw new ObjectEditorException("Cannot create a modifier."
                + " Given root object is not a " + Marshalled.class.getName()
                + " instance.");
        }
        if (!(root instanceof Visitable)) {
            throw new ObjectEditorException("Cannot create a modifier."
                + " Given root object is not a " + Visitable.class.getName()
                + " instance.");
        }
    }

    /**
     * Stores the new data to be submitted and notifies listeners.
     * A <code>null</code> value means the sub-object is to be removed.
     * @throws ObjectEditorException the data is not a Marshalled instance
     */
    public synchronized void onChange(Object data) throws ObjectEditorException {
        // if the data is not null (can be deleted by cut operation)
        // then an object must be an instance of Marshalled class
        if (data != null && !(data instanceof Marshalled)) {
            //the subobject cannot be replaced by this object
            throw new ObjectEditorException("Cannot modify the DOM"
                + " since the new data is not " + Marshalled.class.getName()
                + " instance.");
        }
        // A null here is allowed and is stored; onSubmit reads it as a request to remove the
        // sub-object.
        newData = (Marshalled) data;
        fireValueChanged();
    }

    /**
     * Rebuilds the root object from a DOM in which the sub-object is
     * replaced by (or removed in favour of) the new data, and notifies listeners.
     */
    public synchronized void onSubmit() throws ObjectEditorException {
        Document doc;
        try {
            // Every submit starts from a fresh empty document, and the whole root is rebuilt from
            // it.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .newDocument();
            if (newData != null) {
                modify(doc);
            } else {
                remove(doc);
            }
            
            //get the old root object (policy used in listeners)
            Object oldRoot = root;

            //change root object
            if (subObject == null) {
                // With no sub-object the new data became the document root, so unmarshalling gives
                // the new root.
                root = UnmarshallFactory.newInstance().unmarshall(doc);
            } else {
                Map instances = new HashMap();
                // The instance map lets the new copy of the edited sub-object be found by the id
                // of newData, so later submits act on that copy and not on a stale one.
                root = UnmarshallFactory.newInstance().unmarshall(doc, instances);
                if (newData != null) {
                    //added or modified
                    subObject = instances.get(MarshallingUtils.newIdObject(newData));
                } else {
                    //deleted
                    subObject = null;
                }
            }
            //root object was changed
            
            //notify listeners
            fireValueSubmited(this, oldRoot);
            
            //mark that newData was successfuly modified
            isSubmitted = true;
        } catch (Exception e) {
            // Every failure, including unmarshalling errors, comes out as an
            // ObjectEditorException; root and subObject stay unchanged unless the failure happened
            // after they were assigned.
            throw new ObjectEditorException (e);
        }
    }
 
    /**
     * Marshalls the new data into the document, replacing the element of
     * the sub-object. In case the sub-object is null, the new data becomes
     * the document root.
     * @param doc a document to marshall into
     * @throws MarshallingException marshalling of data failed
     * @throws ObjectEditorException the DOM element of the sub-object cannot be found
     */
    private void modify(Document doc) throws MarshallingException, ObjectEditorException {
        
        // newData is marshalled first without an instance table, so its element does not take part
        // in the root's lookup.
        Element newElm = newData.marshall(doc, null);
        
        if (subObject != null) {
            //submit changes
            InstanceTable table = new InstanceTableImpl();

            //marshall the root object
            Element elm = ((Marshalled) root).marshall(doc, table);
            doc.appendChild(elm);
            Element edited = (Element) table.getNode(subObject);
            if (edited == null) {
                throw new ObjectEditorException("Cannot submit changes since"
                    + " cannot find an associated DOM element.");
            }
            Node parent = edited.getParentNode();
            // If the edited element is the document element, it is swapped at document level,
            // because a document has no parent to insert before.
            if (edited.getOwnerDocument().equals(parent)) {
                doc.removeChild(edited);
                doc.appendChild(newElm);
            } else {
                // The new element is inserted before the old one is removed, so it keeps the old
                // one's place among its siblings.
                parent.insertBefore(newElm, edited);
                parent.removeChild(edited);
            }
        } else {
            doc.appendChild(newElm);
        }
        
    }
    
    private void remove(Document doc) throws MarshallingException, ObjectEditorException {
        if (subObject != null) {
            //submit changes
            InstanceTable table = new InstanceTableImpl();

            //marshall the root object
            Element elm = ((Marshalled) root).marshall(doc, table);
            doc.appendChild(elm);
            Element edited = (Element) table.getNode(subObject);
            if (edited == null) {
                throw new ObjectEditorException("Cannot submit changes since"
                    + " cannot find an associated DOM element.");
            }
            Node parentNode = edited.getParentNode();
            parentNode.removeChild(edited);
        } else {
            // Deleting with no sub-object would leave an empty document, so it is refused.
            throw new ObjectEditorException("Cannot remove a root object.");
        }
    }

    /**
     * Nothing to do here
     *
     */
    public synchronized void onCancel() throws ObjectEditorException {
    }
    
    public void setSubObject(Object subObject) {
        this.subObject = subObject;
        // A new target means nothing has been submitted for it yet.
        isSubmitted = false;
    }

}
