package com.ixnovia.repository.util.conv;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.util.Base64;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** Class for converting ByteArray annotations in a Class Store
 * to an XMLProperties store using given namespace.
 *
 */
public class ByteArrayAnnot2XMLPropConv extends AbstractConv  {

  public ByteArrayAnnot2XMLPropConv(File targetAnnotFolder, String targetNamespace)  {
    super(targetAnnotFolder, targetNamespace);
  }

  /**
   * Reads one marshalled byte array from source and stores it as Base64 text under the key namespace.
   */
  protected void convert(File source, XMLProperties xmlProperties, String namespace) throws InvalidMarshalledDataInSource, SourceAnnotationDocumentNotFound, CannotSetPropertyInTarget {
    try {
      // The cast throws ClassCastException if the file holds another marshalled type; that case is
      // not mapped to InvalidMarshalledDataInSource.
      ByteArrayObject byteArray = (ByteArrayObject) UnmarshallFactory.newInstance().unmarshall(new FileInputStream(source));
      // Base64 keeps arbitrary bytes valid as XML text.
      xmlProperties.setValue(namespace, Base64.encodeBytes(byteArray.getBytes()));
      return ;
    }
    catch (MarshallingException e) {
      throw new InvalidMarshalledDataInSource(source, namespace, e);
    }
    catch (FileNotFoundException e) {
      throw new SourceAnnotationDocumentNotFound(source, namespace, e);
    }
    catch (XMLProperties.TraumaBase trauma) {
      throw new CannotSetPropertyInTarget(source, namespace, trauma);
    }
  }
}
