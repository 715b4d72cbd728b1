/*
 * Converter for annotations that hold a marshalled data object. It unmarshalls the source
 * document, flattens the object into java.util.Properties, and stores them under the given
 * namespace of the target XML properties.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

public class PropsAnnot2XMLPropConv extends AbstractConv {

    public PropsAnnot2XMLPropConv(File targetAnnotFolder, String targetNamespace) {
        super(targetAnnotFolder, targetNamespace);
    }

    @Override
    protected void convert(File sourceAnnotDocument, XMLProperties props, String namespace) throws InvalidMarshalledDataInSource, SourceAnnotationDocumentNotFound, CannotSetPropertyInTarget {
        try {
            DataObject data = (DataObject)UnmarshallFactory.newInstance().unmarshall(new FileInputStream(sourceAnnotDocument));
            Properties p = MarshallingUtils.transformToProperties(data);
            props.setProperties(namespace, p);
        } catch (MarshallingException e) {
            throw new InvalidMarshalledDataInSource(sourceAnnotDocument, namespace, e);
        } catch (FileNotFoundException e) {
            throw new SourceAnnotationDocumentNotFound(sourceAnnotDocument, namespace, e);
        } catch (XMLProperties.TraumaBase e) {
            throw new CannotSetPropertyInTarget(sourceAnnotDocument, namespace, e);
        }
    }

}
