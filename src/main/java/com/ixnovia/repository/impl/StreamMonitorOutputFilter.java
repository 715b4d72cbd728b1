/*
 * Builds the output side of the monitor filter by wrapping the chain's stream in up to two layers,
 * chosen when doOutputFilter runs. OutputWrapper is used while the factory's monitor flag is set.
 * On first use it announces the write to the document's repository handler, which can attach
 * divert streams and stream listeners. The diverts then receive a copy of every byte, flush and
 * close, and the listeners are told of each flush and close. On close it also announces the end of
 * the write. MonOS is used while the global StreamMonitor is on; it forwards each call to its
 * delegate and then reports it to StreamMonitor.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DivertStreamManager;
import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.StreamListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the output filter for our {@link StreamMonitor StreamMonitor}.
 */
public class StreamMonitorOutputFilter extends DefaultOutputFilter
{
	final StreamMonitorFilterFactory fact;
	
	StreamMonitorOutputFilter (StreamMonitorFilterFactory fact,
		OutputFilterChain chain, String alias)
	{
		super (chain, alias);
		this.fact= fact;
	}
	
	public OutputStream doOutputFilter (OutputStream os)
			throws IOException, com.ixnovia.security.SecurityException
	{
		OutputStream result= os;
		
		// With both switches on, the result is MonOS around OutputWrapper around os, so each write
		// reaches os and the diverts before StreamMonitor is told of it; with only the global
		// monitor on, it is MonOS around os.
		if (fact.monitor)
		{
			result= new OutputWrapper (os);
		}
		
		// Checked only once, here: a stream built while the monitor is off is never wrapped in
		// MonOS, even if monitoring is switched on later.
		if (StreamMonitor.getInstance ().isOn ())
		{
			result= new MonOS (result);
		}
		
		return result;
	}
	
	// This class passes everything to a single delegate and reports it to the StreamMonitor
	
	class MonOS extends OutputStream
	{
		private final OutputStream delegate;
		
		public MonOS (OutputStream del)
		{
			delegate= del;
			// Opening is reported as soon as the wrapper is built, before any byte is written.
			StreamMonitor.getInstance().fireOpen (StreamMonitorOutputFilter.this);
		}
		
		public void write (int b) throws IOException
		{
			// The delegate is called first, so if it throws, no event is fired for that call.
			delegate.write (b);
			StreamMonitor.getInstance().fireWrite (StreamMonitorOutputFilter.this, b);
		}
		
		public void write (byte[] b) throws IOException
		{
			delegate.write (b);
			StreamMonitor.getInstance().fireWrite (StreamMonitorOutputFilter.this, b);
		}
		
		public void write (byte[] b, int off, int len) throws IOException
		{
			delegate.write (b, off, len);
			StreamMonitor.getInstance().fireWrite (StreamMonitorOutputFilter.this, b, off, len);
		}
		
		public void flush() throws IOException
		{
			delegate.flush ();
			StreamMonitor.getInstance().fireFlush (StreamMonitorOutputFilter.this);
		}
		
		public void close()  throws IOException
		{
			delegate.close ();
			StreamMonitor.getInstance().fireClose (StreamMonitorOutputFilter.this);
		}
	}
	
	// This class uses a single delegate, and can handle multiple divert streams
	// and stream listeners at once.
	
	class OutputWrapper extends OutputStream
	{
		final OutputStream delegate;
		/**
		 * Filled only through DivertMan; a divert added after some bytes were written receives
		 * only the later ones.
		 */
		final List         diverts= new ArrayList ();
		final List         listeners= new ArrayList ();
		/**
		 * True until the first write, flush or close, which triggers the one begin-write
		 * announcement.
		 */
		boolean            init= true;
		
		public OutputWrapper (OutputStream delegate)
		{
			// A null delegate is replaced with a sink that discards every byte, so diverts and
			// listeners still work when the chain supplies no stream.
			if (delegate == null) this.delegate= new OutputStream ()
			{
				public void write (int b) throws IOException
				{
				}
			};
			else
				this.delegate= delegate;
		}
		
		public void write (int b) throws IOException
		{
			// Runs before the delegate write so that diverts registered during the announcement
			// also receive this first byte.
			checkInit ();
			delegate.write (b);
			
			Iterator iterator= diverts.iterator ();
			while (iterator.hasNext ())
			{
				OutputStream divert = (OutputStream) iterator.next ();
				divert.write (b);
			}
		}
		
		public void write (byte[] b) throws IOException
		{
			checkInit ();
			delegate.write (b);
			
			Iterator iterator= diverts.iterator ();
			while (iterator.hasNext ())
			{
				OutputStream divert = (OutputStream) iterator.next ();
				divert.write (b);
			}
		}
		
		public void write (byte[] b, int off, int len) throws IOException
		{
			checkInit ();
			delegate.write (b, off, len);
			
			Iterator iterator= diverts.iterator ();
			while (iterator.hasNext ())
			{
				OutputStream divert = (OutputStream) iterator.next ();
				divert.write (b, off, len);
			}
		}
		
		public void flush() throws IOException
		{
			checkInit ();
			delegate.flush ();
			
			Iterator iterator2= diverts.iterator ();
			while (iterator2.hasNext ())
			{
				OutputStream divert = (OutputStream) iterator2.next ();
				divert.flush ();
			}
			
			Iterator iterator= listeners.iterator ();
			while (iterator.hasNext ())
			{
				StreamListener l = (StreamListener) iterator.next ();
				// Listeners are told of a flush only after the delegate and all diverts have
				// flushed.
				l.onFlush ();
			}
		}
		
		public void close() throws IOException
		{
			// A stream that is closed without ever being written still sends the begin-write
			// announcement here, so the handler sees a begin before the end below.
			checkInit ();
			delegate.close ();
			
			Iterator iterator2= diverts.iterator ();
			while (iterator2.hasNext ())
			{
				OutputStream divert = (OutputStream) iterator2.next ();
				divert.close ();
			}
			
			Iterator iterator= listeners.iterator ();
			while (iterator.hasNext ())
			{
				StreamListener l = (StreamListener) iterator.next ();
				l.onClose ();
			}
			
			// The end of the write is announced last, after the delegate, the diverts and the
			// listeners; if any of them throws, it is not announced.
			RepositoryDocument              document= getChain().getManager().getDocument();
			AbstractRepositoryHandler session=  (AbstractRepositoryHandler) document.getRepositoryHandler();
			session.fireEndWrite (document);
		}
		
		private void checkInit ()
		{
			if (init)
			{
				RepositoryDocument             document= getChain().getManager().getDocument();
				AbstractRepositoryHandler session=          (AbstractRepositoryHandler) document.getRepositoryHandler();
				// A new DivertMan lets the handler's listeners attach diverts and stream listeners
				// to this wrapper before the first byte reaches the delegate.
				session.fireBeginWrite (document, new DivertMan());
				init= false;
			}
		}
		
		/**
		 * Inner class of OutputWrapper, so its adds go straight into this wrapper's diverts and
		 * listeners lists.
		 */
		class DivertMan implements DivertStreamManager
		{
			public void addDivertStream (OutputStream os)
				{
				diverts.add (os);
			}
			
			public void addStreamListener (StreamListener sl)
				{
				listeners.add (sl);
			}
		}
	}
}
