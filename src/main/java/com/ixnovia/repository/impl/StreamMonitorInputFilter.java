package com.ixnovia.repository.impl;

import com.ixnovia.repository.InputFilterChain;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the input filter for our {@link StreamMonitor StreamMonitor}.
 */
public class StreamMonitorInputFilter extends DefaultInputFilter
{
	final StreamMonitorFilterFactory fact;
	
	/**
	 * Package-private, so only classes in this package can build the filter.
	 */
	StreamMonitorInputFilter (StreamMonitorFilterFactory fact,
		InputFilterChain chain, String alias)
	{
		super (chain, alias);
		this.fact= fact;
	}
	
	public InputStream doInputFilter (InputStream is)
			throws IOException, com.ixnovia.security.SecurityException
	{
		// Decided once per stream; switching the monitor on later does not wrap streams already
		// opened.
		if (StreamMonitor.getInstance ().isOn ())
		{
			return new MonIS (is);
		}
		return is;
	}
	
	// This class passes everything to a single delegate and reports it to the StreamMonitor
	
	class MonIS extends FilterInputStream
	{
		public MonIS (InputStream del)
		{
			super (del);
			// The open event is sent when the wrapper is built, before any byte is read.
			StreamMonitor.getInstance().fireOpen (StreamMonitorInputFilter.this);
		}
		
		public int read () throws IOException
		{
			// At the end of the stream b is -1, and the monitor receives that -1 as well.
			int b= in.read ();
			StreamMonitor.getInstance().fireRead (StreamMonitorInputFilter.this, b);
			return b;
		}
		
		public int read (byte[] b, int off, int len) throws IOException
		{
			// read is -1 at the end of the stream and is passed to the monitor as is. skip goes
			// straight to the delegate and is not reported.
			int read= in.read (b, off, len);
			StreamMonitor.getInstance().fireRead (StreamMonitorInputFilter.this, b, read);
			return read;
		}
		
		public void close () throws IOException
		{
			// The delegate is closed first, so if its close throws, fireClose is never sent.
			in.close ();
			StreamMonitor.getInstance().fireClose (StreamMonitorInputFilter.this);
		}
	}
}
