/*
 * Builds a UML_Model from an XMI 1.1 document with SAX, reading only tags between XMI.content and
 * its end tag and skipping UML:Diagram subtrees. A stack alternates bean and feature wrappers. A
 * tag under a bean names one of that bean's public fields. Any other tag becomes a bean of the
 * class named after the tag, or of GenericElement, and UML:Model maps onto the handler's own
 * model. Tag attributes that match public fields are copied onto new beans, with element-typed
 * ones turned into id-resolving proxies. Features collect text and nested beans and are committed
 * when popped, while XMI.extension subtrees are built as DOM.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.marshalling.DOMHandler;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.model.Element;
import com.ixnovia.model.Extension;
import com.ixnovia.model.ExternalReferenceException;
import com.ixnovia.model.Model;
import com.ixnovia.model.Reference;
import com.ixnovia.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMI_1_1_Handler extends DefaultHandler {
	
	private Model model;
	/**
	 * Holds Bean and Feature wrappers in strict alternation; a Bean on top makes the next tag a
	 * feature, anything else makes it a bean.
	 */
	private Stack stack = new Stack();
	private boolean uml_scope = false;
	private DOMHandler extensionHandler;
	private int extensionHandlerStackCounter;
	/**
	 * Depth inside an ignored subtree; zero when not ignoring.
	 */
	private int ignoreCounter = 0;

	private static final Object IMPLICIT_VALUE = new Object();
	
	public XMI_1_1_Handler() {
		// The model exists before parsing, so every bean and proxy is given it from the first tag
		// on.
		model = new UML_Model();
	}
	
	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (extensionHandler != null) {
			extensionHandler.startElement(uri, localName, qName, attributes);
			extensionHandlerStackCounter++;
			return;
		}

		// XMI.content only opens the scope and is never pushed; its end tag likewise returns
		// before popping.
		if (qName.equals("XMI.content")) {
			uml_scope = true;
			return;
		}
		
		if (!uml_scope) return;

		// Once an ignored tag opens, every nested start tag raises the counter and every end tag
		// lowers it; e.g. UML:Diagram with one child counts 1, 2, 1, 0 and nothing is pushed.
		if (ignoreCounter > 0 || isIgnoredTag(qName)) {
			ignoreCounter++;
			return;
		}
		
		try {
			
			if (!stack.isEmpty() && !(stack.peek() instanceof Feature)) {		
				
				int dot = qName.indexOf('.');
				// The feature name is the part after the first dot, e.g. UML:ModelElement.name
				// gives name; with no dot the whole qName is used.
				String featureName = qName.substring(dot+1);
				Object bean = ((Bean)stack.peek()).bean;
				Class beanClass =  bean.getClass();
				
				Feature feat;
				
				if ("XMI.extension".equals(qName)) {
					feat = new ExtensionFeature((XMIElement)bean, attributes.getValue("xmi.extender"), attributes.getValue("xmi.extenderID"));
					extensionHandler = new DOMHandler();
					extensionHandler.startDocument();
					extensionHandlerStackCounter = 0;					
				}
				else {
				
					Field featureField = null;
					try { 			
						featureField = beanClass.getField(featureName);
						Log.deb("Assigning "+qName);
					} catch (NoSuchFieldException e) {
						Log.warn("Feature "+qName+" not supported.");
					}
					
					// Pushed even when no public field matched, so the end tag still pops it and
					// commit still calls setFeature.
					feat = new Feature((UML_Element)bean, featureField, qName);
				}
							
				stack.push(feat);				
							
				String scalarValue = attributes.getValue("xmi.value");
				if (scalarValue != null)
					feat.setValue(scalarValue);
			}
			else {
				
				// E.g. UML:Class maps to com.ixnovia.model.impl.uml.UML_Class.
				String beanClassName = "com.ixnovia.model.impl.uml."+qName.replace(':','_');
				try {
					
					Class cls = null;
					try { 			
						cls = Class.forName(beanClassName);
						Log.deb("Creating "+qName);
					} catch (ClassNotFoundException e) {
						Log.warn("Element "+qName+" not supported.");
						cls = GenericElement.class;						
					}
					
					Object bean;
					// References get a proxy implementing the element class's interfaces plus
					// Reference, resolved on use, and their attributes are not copied onto fields.
					if (isReference(attributes)) {
						bean = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), prepareInterfaces(cls), new InvHandler(model, attributes));
					}							
					else {
						String id = attributes.getValue("xmi.id");
						
						// UML:Model maps onto the handler's own model, which only gets its id here
						if ("UML:Model".equals(qName)) {
							model.setId(id);
							bean = model;
						} else {
							// Element classes need a public (UML_ModelI, String, String)
							// constructor taking the model, the xmi.id (null when absent) and the
							// tag name.
							Constructor constr = cls.getConstructor(new Class[] { UML_ModelI.class, String.class, String.class });
							bean = constr.newInstance(new Object[] { model, id, qName });
						}						
						
						setFeaturesFromAttributes(bean, attributes);						
					}
					
					// In this branch a non-empty stack has a Feature on top, so the new bean
					// becomes that feature's value.
					if (!stack.isEmpty()) {
						((Feature)stack.peek()).setValue(bean);
					}
					
					stack.push(new Bean(bean));
					
				}
				catch (Exception e) {
					Log.err(e);
					throw new SAXException(e);
				}					
			}
			
		} catch (Exception e) {
			Log.err(e);
			throw new RuntimeException(e);
		}
	}
	
	/** Tags skipped together with their whole content. */
	private boolean isIgnoredTag(String qName) {
		return "UML:Diagram".equals(qName);
	}

	/**
	 * Attribute names containing ':' or '.', such as xmi.id, cannot be Java field names, so
	 * getField never finds them and they are skipped.
	 */
	private void setFeaturesFromAttributes(Object bean, Attributes attributes) throws IllegalAccessException {
		for (int i=0; i<attributes.getLength(); i++) {
			String name = attributes.getQName(i);

			try {
				Field f = bean.getClass().getField(name);
				
				if (Element.class.isAssignableFrom(f.getType())) {
					// The attribute value is treated as an xmi.idref; this proxy implements only
					// the field's declared type, not Reference.
					Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { f.getType() }, new InvHandler(model, attributes.getValue(i)));
					f.set(bean, proxy);
				}
				else {
					String val = attributes.getValue(i);
					// A field that cannot take a String throws IllegalArgumentException, which is
					// logged, rethrown and ends the parse as a RuntimeException.
					f.set(bean, val);				
				}
			} catch (IllegalArgumentException e) {
				Log.err("Cannot set value of the feature "+name);
				throw e;
			} catch (NoSuchFieldException e) {
				// attributes without a matching field are skipped
			}
		}
	}

	private boolean isReference(Attributes attributes) {
		return attributes.getValue("xmi.idref") != null || attributes.getValue("href") != null;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (extensionHandler != null) {
			// Nested end tags go only to the DOM builder; at depth 0 the XMI.extension tag itself
			// is closing, so the DOM is handed to its feature and the code falls through to pop
			// that feature.
			if (extensionHandlerStackCounter > 0) {
				extensionHandler.endElement(uri, localName, qName);
				extensionHandlerStackCounter--;
				return;
			}
			extensionHandler.endDocument();
			Feature f = (Feature)stack.peek();
			f.setValue(extensionHandler.getDocument());
			extensionHandler = null;
		}
		
		if (!uml_scope) return;
		if (qName.equals("XMI.content")) {
			uml_scope = false;
			return;
		}
		
		// End tags inside an ignored subtree only lower the depth, leaving the stack untouched.
		if (ignoreCounter > 0) {
			ignoreCounter--;
			return;
		}

		try {
			Object popped = stack.pop();
			if (popped instanceof Feature) {
				((Feature)popped).commit();
			}
		} catch (Exception e) {
			Log.err(e);	 
			throw new RuntimeException(e);
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException {
		// Only text inside a tag nested in the extension, at depth above zero, goes to the DOM
		// builder.
		if (extensionHandlerStackCounter > 0) {
			extensionHandler.characters(ch, start, length);
			return;
		}

		try {
			if (!stack.isEmpty()) {
				Object top = stack.peek();
				if (top instanceof Feature) {
					Feature feat = (Feature)top;
					String s = new String(ch, start, length);
					// SAX may split text over several calls: the first chunk starts a StringBuffer
					// and later ones are appended; values that are beans or xmi.value strings
					// ignore text.
					if (feat.getValue() == IMPLICIT_VALUE) {
						feat.setValue(new StringBuffer(s));
					}
					else if (feat.getValue() instanceof StringBuffer){
						((StringBuffer)feat.getValue()).append(s);
					}
				}
			}
		} catch (Exception e) {
			Log.err(e);	 
			throw new RuntimeException(e);
		}
	}
	
	public Model getModel() {
		return model;
	}
	
	private Class[] prepareInterfaces(Class elemClass) {
		List ifs = Arrays.asList(ProxyUtils.getAllInterfaces(elemClass));
		Set all = new LinkedHashSet(ifs);
		all.add(Reference.class);
		return (Class[])all.toArray(new Class[all.size()]);
	}

	private class Bean {
		Object bean;
		
		public Bean(Object bean) {
			this.bean = bean;			
		}
	}

	private class Feature {
		final XMIElement elem;
		final Field field;
		Object value = IMPLICIT_VALUE;
		String feature;
		
		public Feature(XMIElement bean, Field field, String feature) {
			elem = bean;
			this.field = field;
			this.feature = feature;
		}
		
		public void setValue(Object value) {
			// A collection-typed field gathers each value into a new ArrayList and drops text such
			// as whitespace between child tags; any other field keeps only the last value.
			if (field != null && Collection.class.isAssignableFrom(field.getType())) { 
				if (value instanceof StringBuffer) return;
				if (this.value == IMPLICIT_VALUE) this.value = new ArrayList();
				((Collection)this.value).add(value);
			}
			else 
				this.value = value;
		}
		
		public void commit() throws SAXException {
			// No value means nothing is assigned; gathered text becomes a String before it goes to
			// the field and to setFeature.
			if (value == IMPLICIT_VALUE) return;
			if (value instanceof StringBuffer) { 
				value = value.toString();
			}
			
			try {
				assign();
				elem.setFeature(feature, value);
			} catch (IllegalAccessException e) {
				throw new SAXException(e);			
			}
		}
		
		protected void assign() throws IllegalAccessException {
			if (field != null) {
				// FIXME In this functionality, parser should decide how to value each feature associated.
				Object curValue = field.get(elem);
				// A field already holding a collection gets the values added; otherwise the field
				// is replaced, and a type mismatch is logged and skipped.
				if (Collection.class.isInstance(curValue)) {
					((Collection)curValue).addAll((Collection)value);
				}
				else {
					Log.deb("setting value to "+feature+" feature");
					try {
						field.set(elem, value);
					}
					catch (IllegalArgumentException e) {
						Log.deb("Unsupported");
					}
				}
			}
		}
		
		public Object getValue() {
			return value;		
		}
	}
	
	/**
	 * Feature for an XMI.extension tag: it has no field, wraps every value in an XMI_Extension
	 * with the tag's extender attributes, and is stored through setExtension.
	 */
	private class ExtensionFeature extends Feature {
		final String extender;
		final String extenderID;

		public ExtensionFeature(XMIElement bean, String extender, String extenderID) {
			super(bean, null, "XMI.extension");
			this.extender = extender;
			this.extenderID = extenderID;
		}

		public void setValue(Object value) {
			super.setValue(new XMI_Extension(value, extender, extenderID));
		}
		
		protected void assign() throws IllegalAccessException {
			elem.setExtension((Extension)value);
		}
	}
	
	 /**
	  * Backs a reference proxy: Reference methods and getId are answered from stored attributes,
	  * and other calls go to the element that the model holds under xmi.idref, looked up again on
	  * each call.
	  */
	 private static class InvHandler implements InvocationHandler,  Reference {
		 private final Model model;
		 private final Map attrs = new HashMap();
				
		 /** 
		  * Extension of an externally linked reference, kept here because it cannot be passed on to the referenced element.
		  */
		 private Extension extension;
		 
		 /**
		  * Used for attribute references: the single value is stored as xmi.idref, so
		  * getExternalID returns null.
		  */
		 public InvHandler(Model model, String refid) {
			 this.model = model;
			 attrs.put("xmi.idref", refid);
		 }
		 
		 public InvHandler(Model model, Attributes refAttrs) {
			 this.model = model;
			 for (int i=0; i<refAttrs.getLength(); i++) {
				 attrs.put(refAttrs.getQName(i), refAttrs.getValue(i));
			 }
		 }
		 
		 public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {		 
			// Answered without a lookup, so the id is available even when the target is missing.
			if (method.getName().equals("getId"))
				return getInternalID();
			
			if (method.getName().equals("isConnected"))
				return isConnected()?Boolean.TRUE:Boolean.FALSE;
			
			if (method.getName().equals("isReference"))
				return Boolean.TRUE;
			if (method.getName().equals("getInternalID"))
				return getInternalID();
			if (method.getName().equals("getExternalID"))
				return getExternalID();
			if (method.getName().equals("getReferencedElement"))
				return getReferencedElement();
			
			// Without xmi.idref there is no element to forward to, so the extension is kept here;
			// with one, these calls reach the target.
			if (method.getName().equals("setExtension") && getInternalID() == null) {
				extension = (Extension)args[0];
				return null;
			}
			if (method.getName().equals("getExtension") && getInternalID() == null) {
				return extension;
			}
			if (method.getName().equals("setFeature") && getInternalID() == null && "XMI.extension".equals(args[0])) {
				extension = (Extension)args[1];
				return null;
			}			
			return method.invoke(getReferencedElement(), args);
		}
			 
     	public String getInternalID() {
			return (String)attrs.get("xmi.idref");
		}

		public String getExternalID() {
			String ref = (String)attrs.get("href");
			if (ref == null) ref = (String)attrs.get("xml:link");
			return ref;
		}

		public Element getReferencedElement() throws ExternalReferenceException {		
			String internalID = getInternalID();
			// Only xmi.idref resolves; external links fail with ExternalReferenceException, which
			// carries the link.
			if (internalID == null) throw new ExternalReferenceException("Referenced element is externally linked (ext. link="+getExternalID()+")", getExternalID());
			return model.getElement(internalID);
		}
		
		public boolean isConnected() {
			return (getInternalID() != null) && (model.getElement(getInternalID()) != null);
		}
	 }
 }
