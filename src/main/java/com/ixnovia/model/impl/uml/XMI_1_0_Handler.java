/*
 * Builds a model from an XMI 1.0 document with SAX, handling only tags from UML:Model to its end
 * tag. A stack alternates bean and feature wrappers. A tag under a bean names one of that bean's
 * public fields. Any other tag becomes a bean of the class named after the tag, or of
 * GenericElement when no such class exists. Text and nested beans collect in the feature on top,
 * which is committed to its bean when its end tag pops it. Tags with xmi.idref or href become
 * proxies that look up their target on each call, and XMI.extension subtrees are diverted to a DOM
 * builder.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.marshalling.DOMHandler;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.model.Element;
import com.ixnovia.model.Extension;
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

public class XMI_1_0_Handler extends DefaultHandler {
	
	/**
	 * Set to the first bean created, which is itself constructed with a null model.
	 */
	private Model model;
	/**
	 * Holds Bean and Feature wrappers in strict alternation, starting with a Bean; the type on top
	 * decides how the next tag is read.
	 */
	private Stack stack = new Stack();
	private boolean uml_scope = false;
	private DOMHandler extensionHandler;
	/**
	 * Depth of open tags inside the current XMI.extension; an end tag that comes at 0 closes the
	 * extension.
	 */
	private int extensionHandlerStackCounter;

	/**
	 * Sentinel, compared by identity, marking a feature that has received no value; committing
	 * such a feature assigns nothing.
	 */
	private static final Object IMPLICIT_VALUE = new Object();
	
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

		if (qName.equals("UML:Model")) {
			uml_scope = true;
		}
		
		if (!uml_scope) return;
		
		try {
			
			// A bean on top means this tag is one of its features; an empty stack or a feature on
			// top means this tag is a new bean.
			if (!stack.isEmpty() && !(stack.peek() instanceof Feature)) {		
				
				// The feature name is the part after the first dot, e.g. UML:ModelElement.name
				// gives name; with no dot indexOf is -1 and the whole qName is used.
				int dot = qName.indexOf('.');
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
					// commit still passes the value to setFeature.
					feat = new Feature((UML_ModelElement)bean, featureField, qName);
				}
							
				stack.push(feat);				
							
				// Because xmi.value is stored as a String rather than a StringBuffer, later text
				// inside the tag is not added to it.
				String scalarValue = attributes.getValue("xmi.value");
				if (scalarValue != null)
					feat.setValue(scalarValue);
			}
			else {
				
				// E.g. UML:Class maps to UML_Class in this handler's package.
				String beanClassName = XMI_1_0_Handler.class.getPackage().getName()+"."+qName.replace(':','_');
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
					// No element is built for a reference; a proxy implementing the element
					// class's interfaces plus Reference stands in and resolves its target later.
					if (isReference(attributes)) {
						bean = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), prepareInterfaces(cls), new InvHandler(model, attributes));
					}							
					else {
						String id = attributes.getValue("xmi.id");
					
						// Element classes need a public (UML_ModelI, String, String) constructor,
						// given the model, the xmi.id (null when absent) and the tag name.
						Constructor constr = cls.getConstructor(new Class[] { UML_ModelI.class, String.class, String.class });
						bean = constr.newInstance(new Object[] { model, id, qName });
					}
					
					if (!stack.isEmpty()) {
						((Feature)stack.peek()).setValue(bean);
					}
					
					stack.push(new Bean(bean));
					
					// The first bean becomes the model, so it must implement UML_ModelI or this
					// cast fails.
					if (model == null) 
						model = (UML_ModelI)bean;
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
	
	private boolean isReference(Attributes attributes) {
		return attributes.getValue("xmi.idref") != null || attributes.getValue("href") != null;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (extensionHandler != null) {
			// Counter at 0 means the XMI.extension tag itself is closing; the DOM is handed
			// to its feature and normal parsing resumes, with this end tag popped as usual.
			if (extensionHandlerStackCounter == 0) {
				extensionHandler.endDocument();
				Feature f = (Feature)stack.peek();
				f.setValue(extensionHandler.getDocument());
				extensionHandler = null;
			}
			else {
				extensionHandler.endElement(uri, localName, qName);
				extensionHandlerStackCounter--;
				return;
			}
		}
		
		if (!uml_scope) return;

		if (qName.equals("UML:Model")) {
			uml_scope = false;
		}

		try {
			// Popping a Bean needs nothing more; a Feature is committed now that all its content
			// has arrived.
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
					// and later chunks are appended; a feature already holding a bean or an
					// xmi.value string ignores text.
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
	
	/**
	 * The LinkedHashSet keeps the interface order and drops Reference if the class already has it.
	 */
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
			// A field already holding a collection gets the values added to it; otherwise the
			// field is replaced, and a type mismatch is logged and skipped.
			if (field != null) {
				// FIXME Z celu teto funkcnost, by se melo v parseru pro dany profil rozhodnout, jak se ke ktere feature chovat. 
				Object curValue = field.get(elem);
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
	  * Backs a reference proxy: Reference methods are answered from the copied tag attributes, and
	  * other calls are forwarded to the element that the model holds under xmi.idref, looked up
	  * again on each call.
	  */
	 private static class InvHandler implements InvocationHandler,  Reference {
		 private final Model model;
		 private final Map attrs = new HashMap();
				
		 /** 
		  * Extension of an externally linked reference, kept here because it cannot be passed on to the referenced element.
		  */
		 private Extension extension;
		 
		 public InvHandler(Model model, Attributes refAttrs) {
			 this.model = model;
			 for (int i=0; i<refAttrs.getLength(); i++) {
				 attrs.put(refAttrs.getQName(i), refAttrs.getValue(i));
			 }
		 }
		 
		 public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {		 
			if (method.getName().equals("isReference"))
				return Boolean.TRUE;
			if (method.getName().equals("getInternalID"))
				return getInternalID();
			if (method.getName().equals("getExternalID"))
				return getExternalID();
			if (method.getName().equals("getReferencedElement"))
				return getReferencedElement();
			if (method.getName().equals("isConnected"))
				return Boolean.valueOf(isConnected());
			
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
			// Reflection wraps exceptions from the target in InvocationTargetException; an
			// external reference gets IllegalStateException from getReferencedElement.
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

		public Element getReferencedElement() {		
			String internalID = getInternalID();
			if (internalID == null) throw new IllegalStateException("Referenced element is externally linked (ext. link="+getExternalID()+")");
			return model.getElement(internalID);
		}
		
		public boolean isConnected() {
			return (getInternalID() != null) && (model.getElement(getInternalID()) != null);
		}
	 }
 }
