/*
 * Converts one annotation file at a time into an XMLProperties store, acting as a namespace
 * handler for AnnotationVisitor. handle logs when the namespace differs from the previous call's,
 * opens or creates the target store file under targetAnnotFolder/targetNamespace, named like the
 * source file, and hands the store to the subclass's convert. Source namespaces are not part of
 * the target path, so files with the same name from different source namespaces share one target
 * store. Each nested exception carries source and namespace and keeps the underlying failure as
 * its cause. Its diag passes it to the matching Diag callback, and its inner Runtime holds the
 * checked exception so it can be thrown unchecked.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.util.io.dirbrowse.AnnotationVisitor;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

/** Abstract class for converting annotations in a Class Store
 * to an XMLProperties store using given namespace.
 */
public abstract class AbstractConv implements AnnotationVisitor.NamespaceHandler  {
  private static final Logger      log = Logger.getLogger(AbstractConv.class.getName());
  private final File        targetAnnotFolder;
  private final String      targetNamespace;

  protected AbstractConv(File targetAnnotFolder, String targetNamespace)  {
    this.targetAnnotFolder = targetAnnotFolder;
    this.targetNamespace   = targetNamespace;
  }

  public Object handle(File source, String namespace, Object ctx) throws AnnotationVisitor.AnnotationHandlingFailed {
    // lastNS is static and starts null, so the first call always logs; calls for a, a, b log
    // twice, and this state is shared by every converter instance.
    if (!namespace.equals(lastNS)) {
      lastNS = namespace;
      log.info("Converting namespace " + namespace + " from " + source);
    }
    // convert receives the source namespace, not targetNamespace; the return value is always null.
    convert(source, getXMLProperties(source, namespace), namespace);
    return null;
  }

  /**
   * Subclasses store the source value under the key namespace; handle passes the source namespace for
   * it.
   */
  protected abstract void convert(File source, XMLProperties xmlProperties, String namespace) throws AnnotationVisitor.AnnotationHandlingFailed;


  /**
   * Example: targetAnnotFolder t/.annotations, targetNamespace m and a source file named u1 give
   * the store file t/.annotations/m/u1.
   */
  private XMLProperties getXMLProperties(File source, String namespace) throws CannotCreateTargetNamespaceFolder, CannotInitializeXMLProps {
    File targetNSFolder = new File(targetAnnotFolder, targetNamespace);
    if (!targetNSFolder.exists()) {
      // mkdirs' result is ignored, so a folder that cannot be created only shows up
      // later when the file is created.
      targetNSFolder.mkdirs();
    }
    File targetAnnot = new File(targetNSFolder, source.getName());
    // The store reads and writes through AnnotTargetIOMan on that one file.
    XMLProperties x = new XMLProperties(new AnnotTargetIOMan(targetAnnot));
    // clear runs only for a newly created file; an existing store keeps its entries and convert
    // adds to them.
    if (!targetAnnot.exists()) {
      try {
        targetAnnot.createNewFile();
        x.clear();
      }
      catch (IOException e) {
        // An IOException from creating the file is reported with the folder-creation exception,
        // while an XMLProperties failure in clear becomes CannotInitializeXMLProps.
        throw new ByteArrayAnnot2XMLPropConv.CannotCreateTargetNamespaceFolder(source, namespace, e);
      }
      catch (XMLProperties.TraumaBase trauma) {
            throw new ByteArrayAnnot2XMLPropConv.CannotInitializeXMLProps(source, namespace, trauma);
      }
    }
    return x;
  }

  private static String lastNS;

  public static class CannotInitializeXMLProps extends AnnotationVisitor.AnnotationHandlingFailed {
    public CannotInitializeXMLProps(File source, String namespace, XMLProperties.TraumaBase cause) {
      super(source, namespace);
      initCause(cause);
    }

    public interface Diag  {
      Object cannotInitializeXMLProps(CannotInitializeXMLProps cause, Object ctx, XMLProperties.TraumaBase rootCause );
    }

    /**
     * The cast holds because the constructor sets a TraumaBase as the cause.
     */
    public Object diag(Diag diag, Object ctx) {
      return diag.cannotInitializeXMLProps(this, ctx, (XMLProperties.TraumaBase)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotInitializeXMLProps trauma = CannotInitializeXMLProps.this;
    }
  }

  public static class CannotCreateTargetNamespaceFolder extends AnnotationVisitor.AnnotationHandlingFailed {
    public CannotCreateTargetNamespaceFolder(File source, String namespace, IOException cause) {
      super(source, namespace);
      initCause(cause);
    }

    public interface Diag  {
      Object cannotCreateTargetNamespaceFolder(CannotCreateTargetNamespaceFolder cause, Object ctx, IOException rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.cannotCreateTargetNamespaceFolder(this, ctx, (IOException)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotCreateTargetNamespaceFolder trauma = CannotCreateTargetNamespaceFolder.this;
    }
  }

  public static class CannotSetPropertyInTarget extends AnnotationVisitor.AnnotationHandlingFailed {
    public CannotSetPropertyInTarget(File source, String namespace, XMLProperties.TraumaBase cause) {
      super(source, namespace);
      initCause(cause);
    }

    public interface Diag  {
      Object cannotSetPropertyInTarget(CannotSetPropertyInTarget cause, Object ctx, XMLProperties.TraumaBase rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.cannotSetPropertyInTarget(this, ctx, (XMLProperties.TraumaBase)getCause());
    }

    public final class Runtime extends RuntimeException {
      public CannotSetPropertyInTarget trauma = CannotSetPropertyInTarget.this;
    }
  }

  public static class SourceAnnotationDocumentNotFound extends AnnotationVisitor.AnnotationHandlingFailed {
    public SourceAnnotationDocumentNotFound(File source, String namespace, FileNotFoundException e) {
      super(source, namespace);
      initCause(e);
    }

    public interface Diag  {
      Object sourceAnnotationDocumentNotFound(SourceAnnotationDocumentNotFound cause, Object ctx, FileNotFoundException rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      return diag.sourceAnnotationDocumentNotFound(this, ctx, (FileNotFoundException) getCause());
    }

    public final class Runtime extends RuntimeException {
      public SourceAnnotationDocumentNotFound trauma = SourceAnnotationDocumentNotFound.this;
    }
  }


  public static class InvalidMarshalledDataInSource extends AnnotationVisitor.AnnotationHandlingFailed {
    public InvalidMarshalledDataInSource(File source, String namespace, MarshallingException e) {
      super(source, namespace);
      initCause(e);
    }

    public interface Diag  {
      Object invalidMarshalledDataInSource(InvalidMarshalledDataInSource cause, Object ctx, Throwable rootCause );
    }

    public Object diag(Diag diag, Object ctx) {
      // Here the cause is passed uncast as a Throwable, although the constructor takes a
      // MarshallingException.
      return diag.invalidMarshalledDataInSource(this, ctx, getCause());
    }

    public final class Runtime extends RuntimeException {
      public InvalidMarshalledDataInSource trauma = InvalidMarshalledDataInSource.this;
    }
  }


}
