/*
 * Gives data objects held as an ordered array from getData() their shared behaviour: element-wise
 * equality, deep copying, XML marshalling of each element, and lookup, replacement and removal of
 * elements by a key matched against their annotations. Traversal goes through accept, which visits
 * the proxy when one is set and this object otherwise. setObject, getObject and removeByUUID each
 * pass an anonymous VisitorImpl that scans one object's elements and then hands on to super.visit.
 * get tries findObject, then the superclass lookup, and otherwise returns a
 * DataObjectMethodWrapper for the name.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.VisitorImpl;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.Visitable;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.util.Log;

import java.io.InputStream;

import org.w3c.dom.Element;

public abstract class AbstractDataObject extends AbstractMarshalledObject implements DataObject {

	/**
	 * Marked transient, so Java serialization skips it; when set, accept and createCopy use it in
	 * place of this object.
	 */
	private transient Object proxy;

    /**
     * Equal only to another DataObject whose data array has the same length and equal elements at
     * each position; two null elements count as equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DataObject)) {
            return false;
        }
        Object[] thisData = this.getData();
        DataObject data = (DataObject) obj;
        if (data.getData().length != thisData.length) {
            return false;
        }
        for (int i = 0; i < thisData.length; i++) {
            Object o = data.getData()[i];
            if (o == null ? thisData[i] != null : !o.equals(thisData[i])) return false;
        }
        return true;
    }

    /**
     * Deep copy made by marshalling to a stream and unmarshalling it again, so elements that
     * cannot be marshalled make this fail; the MarshallingException is logged and rethrown as an
     * IllegalStateException that carries only its message.
     */
    public DataObject createCopy() {
    	try {
    		Object proxy = getProxyObject();
			InputStream is = MarshallingUtils.createMarshallStream( proxy == null ? this : proxy);
			return (DataObject) UnmarshallFactory.newInstance().unmarshall(is);
		} catch (MarshallingException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
    }

    /**
     * Elements are joined with no separator, and nulls print as "null": the array [1, null] gives
     * "1null".
     */
    public String toString() {
        String s = "";
        Object[] thisData = this.getData();
        for (int i = 0; i < thisData.length; i++) {
            s += String.valueOf(thisData[i]);
        }
        return s;
    }

    public Object accept(final Visitor visitor, Object data) {
    	Object proxy = getProxyObject();
        if (proxy == null) {
            return visitor.visit(this, data);
        }
        return visitor.visit((DataObject) proxy, data);
    }

    /**
     * Passes data through each Visitable child in array order, feeding each result into the next
     * child; other elements are skipped.
     */
    public Object acceptChildren(final Visitor visitor,Object data) {
        Object[] thisData = this.getData();
        for (int i = 0; i < thisData.length; i++) {
            Object child = thisData[i];
            if (child instanceof Visitable) {
                data = ((Visitable) child).accept(visitor,data);
            }
        }
        return data;
    }

	protected void marshallContent(Element parent, InstanceTable table)
			throws MarshallingException {
		Object[] thisData = this.getData();
        for (int i = 0; i < thisData.length; i++) {
        	Object object = thisData[i];
        	// A null element is replaced by a marker object so that its position in the output is
        	// kept.
        	object = (object == null ? MarshallingUtils.getNullObject() : object);
        	if (!(object instanceof Marshalled)) {
        		// Elements that cannot marshall themselves are wrapped in a bean marshaller.
        		object =  new BeanMarshallerImpl(object);
        	}
            parent.appendChild(((Marshalled) object).marshall(parent.getOwnerDocument(), table));
        }
	}

    public Object get(String name) throws NameRegisterException {
    	Object field = findObject(name);
    	if (field != null) {
			return field;
		}
    	final Object ret = super.get(name);
    	if (ret != null) {
    		return ret;
    	}
    	return new DataObjectMethodWrapper(this,name);
    }

    public Object setObject(final String uuid,final Object newObject) 
    	throws MarshallingException {
    	// In the visited object, the first element whose key matches is replaced by newObject
    	// adapted to it, and the old element is returned. If nothing matches, traversal goes on
    	// through super.visit.
    	return accept(new VisitorImpl() {
    		public Object visit(DataObject dobj,Object data) {
				try {
					for (int i = 0; i < dobj.getData().length; i++ ) {
						Object o = dobj.getData()[i];
						if (matchesUuid(uuid,o)) {
							Object newElem = AnnotatedObjectFactory
								.adopt(newObject,o);
							dobj.setObject(i,newElem);
							return o;
						}
					}
					return super.visit(dobj,data);
				} catch (MarshallingException e) {
					throw new RuntimeException(e);
				}
    		}
    	},null); 		
    }

    /**
     * Returns the first element whose key matches, found through the same visitor traversal; null
     * if none is found.
     */
    public Object getObject(final String uuid) {
    	return accept(new VisitorImpl() {
    		public Object visit(DataObject dobj,Object data) {
				// NOTE : If the object has already been set then return it!
				if (data != null) {
					return data;
				}
				for (int i = 0; i < dobj.getData().length; i++ ) {
					Object o = dobj.getData()[i];
					if (matchesUuid(uuid,o)) {
						return o;
					}
				}
				return super.visit(dobj,data);
    		}
    	},null); 		
    }

	public void removeByUUID(final String uuid) throws MarshallingException {
		try {
			accept(new VisitorImpl() {
				public Object visit(DataObject dobj,Object data) {
					for (int i = 0; i < dobj.getData().length; i++ ) {
						Object o = dobj.getData()[i];
						if (matchesUuid(uuid,o)) {
							try {
								dobj.removeObject(i);
							} catch (MarshallingException e) {
								throw new RuntimeException(e);
							}
						}
					}
					return super.visit(dobj,data);
				}
				
			},null);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof MarshallingException) {
				throw (MarshallingException) e.getCause();
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Metadata annotations match on location or name; any other annotation matches on its
	 * toString().
	 */
	private static boolean matchesUuid(String uuid,Object o) {
		if (o instanceof Annotated) {
			Object annot = ((Annotated) o).getAnnotation();
			if (annot instanceof Metadata) {
				if (uuid.equals(((Metadata) annot).getLocation())) {
					return true;
				}
				if (uuid.equals(((Metadata)annot).getName())) {
					return true;
				}
			} else {
				if (annot.toString().equals(uuid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolves dotted paths one segment at a time. For "a.b", the part is "a" and the remainder is
	 * "b". A match on location returns the element even when a remainder is left. A match on name
	 * passes the remainder on to a NameRegister element. Scanning stops at the first name match,
	 * even when that match yields null.
	 */
	public Object findObject(String name) throws NameRegisterException {
		int dotPos = name.indexOf('.');
		String part = (dotPos < 0 ? name : name.substring(0, dotPos));
		String remain = dotPos < 0 ? null : name.substring(dotPos + 1);
		Object[] thisData = this.getData();
		for (int i = 0; i < thisData.length; i++) {
			Object o = thisData[i];
			if (o instanceof Annotated) {
				Object annot = ((Annotated) o).getAnnotation();
				if (annot instanceof Metadata) {
					if (part.equals(((Metadata) annot).getLocation())) {
						return o;
					}
					if (((Metadata)annot).getName().equals(part)) {
						if (remain == null) {
							return o;
						} else if (o instanceof NameRegister) {
							return ((NameRegister) o).get(remain); 
						}
						return null;
					}
				} else {
					if (annot.toString().equals(part)) {
						if (remain == null) {
							return o;
						} else if (o instanceof NameRegister) {
							return ((NameRegister) o).get(remain); 
						}
						return null;
					}
				}
			}
		}
		return null;
	}

	public Object getProxyObject() {
		return proxy;
	}

	/**
	 * Always returns this, even when a proxy is set.
	 */
	public Object getRealObject() {
		return this;
	}

	public void setProxyObject(Object proxy) {
		this.proxy = proxy;
	}

}
