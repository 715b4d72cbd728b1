/*
 * Converter that copies a source annotation document verbatim as text. The file is read into a
 * string without unmarshalling, and the whole text becomes the namespace's value in the target XML
 * properties. I/O errors other than a missing file are reported through its own nested exception.
 */
package com.ixnovia.repository.util.conv;

import com.ixnovia.util.io.Streams;
import com.ixnovia.util.io.dirbrowse.AnnotationVisitor;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

public class SimpleAnnot2XMLPropConv extends AbstractConv {

	/**
	 * Failure to handle an annotation. It carries the visited file and namespace, with the
	 * IOException attached as the cause.
	 */
	public static class CannotWriteToTargetAnnotation
			extends AnnotationVisitor.AnnotationHandlingFailed {

		public final class Runtime extends RuntimeException {
			public CannotWriteToTargetAnnotation trauma = CannotWriteToTargetAnnotation.this;
		}

		public CannotWriteToTargetAnnotation(File visited, String ns,
				IOException cause) {
			super(visited, ns);
			initCause(cause);
		}

		/**
		 * Diagnostic interface.
		 */
		public static interface Diag {

			public Object cannotWriteToTargetAnnotation(
					CannotWriteToTargetAnnotation trauma, Object ctx,
					IOException cause);
		}

		/**
		 * The cast holds because the only constructor sets an IOException as the cause.
		 */
		public Object diag(Diag diag, Object ctx) {
			return diag.cannotWriteToTargetAnnotation(this, ctx,
					(IOException) getCause());
		}
	}

	public SimpleAnnot2XMLPropConv(File targetAnnotFolder, String targetNamespace) {
		super(targetAnnotFolder, targetNamespace);
	}

	@Override
	protected void convert(File sourceAnnotDocument, XMLProperties props,
			String namespace) throws InvalidMarshalledDataInSource,
			SourceAnnotationDocumentNotFound, CannotSetPropertyInTarget,
			CannotWriteToTargetAnnotation {
		// The whole document is buffered in memory before it is stored.
		StringWriter wr = new StringWriter();
		try {
			Streams.copy(new FileReader(sourceAnnotDocument), wr);
			props.setValue(namespace, wr.toString());
		} catch (FileNotFoundException e) {
			throw new SourceAnnotationDocumentNotFound(sourceAnnotDocument,
					namespace, e);
		} catch (XMLProperties.TraumaBase e) {
			throw new CannotSetPropertyInTarget(sourceAnnotDocument, namespace,
					e);
		} catch (IOException e) {
			throw new CannotWriteToTargetAnnotation(sourceAnnotDocument,
					namespace, e);
		}

	}

}
