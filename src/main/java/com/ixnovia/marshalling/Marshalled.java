package com.ixnovia.marshalling;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * represents an instance of a marshalled object which can be converted to an XML DOM
 * representation or rendered as XML.
 */
public interface Marshalled {	
	/**
	 * Namespace URI that marshalled XML elements and attributes are expected to use; changing it
	 * breaks compatibility with XML already written.
	 */
	public static final String NAMESPACE = "http://www.ixnovia.com/repository/rscript/marshalling";

	public static final String OBJECT_ELEMENT = "object";	
	public static final String FACTORY_URL_ATTRIBUTE = "href";	
	public static final String FACTORY_ATTRIBUTE = "factory";
	public static final String CLASS_ATTRIBUTE = "class";
	public static final String ID_ATTRIBUTE = "id";
	/**
	 * Attribute that carries the divert handler class returned by getDivertHandlerClass.
	 */
	public static final String DIVERT_ATTRIBUTE = "divert";
	
	/**
	 * Element for annotations attached to a marshalled object; its namespace attribute records the
	 * annotation's own namespace.
	 */
	public static final String ANNOTATION_ELEMENT = "annotation";
	public static final String ANNOTATION_NAMESPACE_ATTR = "namespace";	
	
	/**
	 * Serializes this object to DOM element. The created element has as its owner
	 * the document passed to this method.  The supplied {@link InstanceTable} holds
	 * the registered IDs of the marshalled objects.
	 * 
	 * @param doc
	 * @param table
	 * @return the created element
	 * @throws MarshallingException
	 */
	public Element marshall(Document doc, InstanceTable table) throws MarshallingException;
	
	/**
	 * renders this object as XML into the passed in writer.
	 * 
	 * @param writer
	 * @throws IOException
	 */
	public void render(Writer writer) throws IOException;
	
	/**
	 * returns the class of the factory this marshalled represents.
	 * @return
	 */
	public Class getObjectFactoryClass();
	
	/**
	 * sets or unsets lite marshalling for this object.
	 * @param b set or unset lite marshalling.
	 */
	public void setLiteMarshalling(boolean b) throws MarshallingException;
	
	/**
	 * returns the name of the divert handler class.
	 * @return
	 */
	public String getDivertHandlerClass();
	
	/**
	 * true if the lite marshalling flag is set, false otherwise.
	 * @return
	 */
	public boolean isLiteMarshallingSet();
}
