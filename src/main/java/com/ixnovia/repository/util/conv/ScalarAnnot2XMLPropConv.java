/*
 * Converter for annotations that hold a single marshalled value. The value is unmarshalled from
 * the source document, and its toString text is stored as the namespace's value in the target XML
 * properties.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ScalarAnnot2XMLPropConv extends AbstractConv {

    public ScalarAnnot2XMLPropConv(File targetAnnotFolder, String targetNamespace) {
        super(targetAnnotFolder, targetNamespace);
    }

    @Override
    protected void convert(File sourceAnnotDocument, XMLProperties props, String namespace) throws InvalidMarshalledDataInSource, SourceAnnotationDocumentNotFound, CannotSetPropertyInTarget {
        try {
            Object scalar = UnmarshallFactory.newInstance().unmarshall(new FileInputStream(sourceAnnotDocument));
            // Whatever type the document unmarshalls to is stored only as its string form.
            props.setValue(namespace, scalar.toString());
        } catch (MarshallingException e) {
            throw new InvalidMarshalledDataInSource(sourceAnnotDocument, namespace, e);
        } catch (FileNotFoundException e) {
            throw new SourceAnnotationDocumentNotFound(sourceAnnotDocument, namespace, e);
        } catch (XMLProperties.TraumaBase e) {
            throw new CannotSetPropertyInTarget(sourceAnnotDocument, namespace, e);
        }
    }

}
