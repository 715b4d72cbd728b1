/*
 * Adapts a RepositoryDocument to the xmlprop IOManager contract by wrapping the document's input
 * and output streams in UTF-8 readers and writers. If a stream cannot be obtained, the IOException
 * becomes CannotGetInputStream or CannotGetOutputStream, which keep the document path and the
 * cause. Each of these passes both to a matching Diag callback through diag. Its inner Runtime
 * class lets the same trauma travel as a RuntimeTrauma.
 */
package com.ixnovia.repository.impl.xmlprops;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.xml.xmlprop.IOManager;
import com.ixnovia.util.xml.xmlprop.InputManager;
import com.ixnovia.util.xml.xmlprop.OutputManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class RepositoryIOManager implements IOManager {

	private final RepositoryDocument doc;
	/**
	 * @param document
	 */
	public RepositoryIOManager(RepositoryDocument document) {
		this.doc=document;
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.util.xml.xmlprop.IOManager#openReader()
	 */
	public Reader openReader() throws InputManager.IMTrauma {
		try {
			// This also catches UnsupportedEncodingException, an IOException subclass, so a
			// missing charset is reported like a stream failure, with the document path.
			return new InputStreamReader(doc.getInputStream(),"UTF-8");
		} catch(IOException e) {
			throw new CannotGetInputStream(doc.getPath(),e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.util.xml.xmlprop.IOManager#openWriter()
	 */
	public Writer openWriter() throws OutputManager.OMTrauma {
		try {
			return new OutputStreamWriter(doc.getOutputStream(),"UTF-8");
		} catch(IOException e) {
			throw new CannotGetOutputStream(doc.getPath(),e);
		}
	}

	public static class CannotGetInputStream extends InputManager.IMTrauma {
		public interface Diag {
			Object cannotGetInputStream(CannotGetInputStream trauma, Object diagCtx, String doc, IOException cause);
		}
		public final class Runtime extends RuntimeTrauma {
			/**
			 * Runtime is a non-static inner class, so each one is created from a trauma, and this
			 * field points back to that enclosing trauma.
			 */
			public CannotGetInputStream trauma=CannotGetInputStream.this;
		}
		final String doc;

		/**
		 * @param doc
		 * @param cause
		 */
		public CannotGetInputStream(String doc, IOException cause) {
			super(doc,cause);
			this.doc=doc;
		}

		public Object diag(Diag diag, Object diagCtx) {
			// The cast relies on the cause being the IOException handed to the constructor.
			return diag.cannotGetInputStream(this,diagCtx,doc,(IOException)getCause());
		}
	}
	public static class CannotGetOutputStream extends OutputManager.OMTrauma {
		public interface Diag {
			Object cannotGetOutputStream(CannotGetOutputStream trauma, Object diagCtx, String doc, IOException cause);
		}
		public final class Runtime extends RuntimeTrauma {
			public CannotGetOutputStream trauma=CannotGetOutputStream.this;
		}
		final String doc;

		/**
		 * @param doc
		 * @param cause
		 */
		public CannotGetOutputStream(String doc, IOException cause) {
			super(doc,cause);
			this.doc=doc;
		}

		public Object diag(Diag diag, Object diagCtx) {
			return diag.cannotGetOutputStream(this,diagCtx,doc,(IOException)getCause());
		}
	}
}
