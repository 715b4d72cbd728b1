/*
 * Wraps any Java object so it can travel through the marshalling framework as XStream XML.
 * Marshalling serialises the bean with XStream into a dom4j document and copies that tree under
 * the given W3C element. The nested Factory reverses this: it hands the W3C document to the
 * Document constructor and returns the rebuilt bean rather than the wrapper. The default editor
 * parses typed XML text into a DOM and wraps it the same way.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.BeanMarshallerHandler;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.BeanMarshaller;
import com.ixnovia.marshalling.objects.editors.PrepareException;
import com.ixnovia.marshalling.objects.editors.StringObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.io.StringReader;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.dom4j.DocumentHelper;
import org.dom4j.io.DocumentSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BeanMarshallerImpl extends AbstractMarshalledObject implements BeanMarshaller {
    
    /**
     * The wrapped object is fixed at construction and never replaced, so each marshall writes
     * whatever state the object has at that moment.
     */
    final Object bean;
    
    public BeanMarshallerImpl ( Object bean ) {
        this.bean = bean;
    }
    
    public BeanMarshallerImpl ( Document dom ) {
        // Uses the same reflection provider as marshallContent, so fields are read and written the
        // same way in both directions.
        XStream xs = new XStream(new PureJavaReflectionProvider());
        // Adds classes under com.ixnovia packages to the types XStream will create while reading.
        xs.allowTypesByWildcard(new String[] {"com.ixnovia.**"});
        // XStream's own TreeMap converter needs reflective access to java.util, which JDK 17 denies
        xs.registerConverter(new MapConverter(xs.getMapper(), TreeMap.class));
        // The whole document is read as one XStream object graph, and whatever XStream throws on a
        // malformed or disallowed document propagates from this constructor.
        bean = xs.unmarshal( new DomReader( dom ) );
    }

    /**
     * The XML is built in a separate dom4j document first because XStream writes through its
     * Dom4JWriter. The result is then moved into the W3C tree.
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        try {
            XStream xs = new XStream(new PureJavaReflectionProvider());
            org.dom4j.Document d4dom = DocumentHelper.createDocument();
            Dom4JWriter writer = new Dom4JWriter(d4dom);
            xs.marshal(bean, writer);
            // Only the root element is the source, so the transform adds that element and its
            // subtree as a child of parent rather than a whole document node.
            DocumentSource source = new DocumentSource( d4dom.getRootElement() );
            DOMResult target = new DOMResult( parent );

            // copy the dom4j tree into the W3C DOM parent
            Transformer trans = TransformerFactory.newInstance().newTransformer();

            trans.transform( source, target );
        } catch (TransformerException e) {
            // Transformer failures surface unchecked rather than as MarshallingException, so
            // callers that catch only the declared exception will not see them.
            throw new RuntimeException( e );
        }
    }

    public Object getBean() {
        return bean;
    }

    public String getDivertHandlerClass() {
        return BeanMarshallerHandler.class.getName();
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }

    public static class Factory extends AbstractMarshalledObject.Factory {

        public Object newObject( String className, Object [] args) throws MarshallingException {
            // args[0] must be the W3C Document that holds the XStream XML. The caller receives the
            // rebuilt bean itself, and the wrapper is discarded.
            BeanMarshallerImpl bm = new BeanMarshallerImpl( (Document)args[0] );
            return bm.bean;
        }

        public String getDefaultClass() {
            // Object is reported because the bean may be of any type.
            return Object.class.getName();
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier ) throws ObjectEditorException {
            return new StringObjectEditor( object, modifier ) {
                // Typed text is taken as a complete XML document. External general and parameter
                // entities are switched off, and entity references are left unexpanded before
                // parsing.
                protected Object prepareObject(String s) throws PrepareException {
                    try {
                        StringReader rd = new StringReader( s );
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                        factory.setExpandEntityReferences( false );
                        Document dom = factory.newDocumentBuilder().parse( new InputSource( rd ) );
                        // Unlike Factory.newObject, the editor yields the wrapper rather than the
                        // bean inside it.
                        return new BeanMarshallerImpl(dom );
                    } catch ( Exception e ) {
                        // Any parse or XStream failure, checked or not, is rethrown as a
                        // PrepareException.
                        throw new PrepareException( e );
                    }
                }
            };
        }

    }
}
