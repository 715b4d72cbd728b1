/*
 * Holds one process-wide registry of input and output stream listeners and relays open, read,
 * write, flush and close events from the monitor filter streams to them. Listeners are added and
 * removed through the public methods, and the filter wrappers call the package-private fire
 * methods after each stream operation. Each fire method first checks the on flag, so no listener
 * hears anything until setOn is called, and then walks its list while holding that list's lock.
 * Input and output listeners use separate locks, so reads and writes do not block each other.
 */
package com.ixnovia.repository.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to monitor document streams. A single instance of
 * this class exists; its fire methods are called from the stream monitor
 * filter classes, and they notify the listeners only while the monitor is on.
 */

public class StreamMonitor
{
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance,
	 * reached through getInstance.
	 */
	private final static StreamMonitor instance = new StreamMonitor ();
	
	/**
	 * Raw lists of output and input listeners; each list is also the lock object that guards it,
	 * so every access synchronizes on the list itself.
	 */
	private final List outputListeners = new ArrayList ();
	private final List inputListeners  = new ArrayList ();
	/**
	 * Starts false, so events are dropped until setOn is called; registering a listener alone does
	 * not make it receive anything.
	 */
	private boolean on                 = false;
	
	private StreamMonitor ()
	{
	}
	
	public static StreamMonitor getInstance ()
	{
		return instance;
	}
	
	/**
	 * Duplicates are not rejected: a listener added twice is notified twice per event, and one
	 * removeListener call removes only one of its entries.
	 */
	public void addListener (InputStreamMonitorListener l)
	{
		synchronized (inputListeners)
		{
			inputListeners.add (l);
		}
	}
	
	public void addListener (OutputStreamMonitorListener l)
	{
		synchronized (outputListeners)
		{
			outputListeners.add (l);
		}
	}
	
	public void removeListener (InputStreamMonitorListener l)
	{
		synchronized (inputListeners)
		{
			inputListeners.remove (l);
		}
	}
	
	public void removeListener (OutputStreamMonitorListener l)
	{
		synchronized (outputListeners)
		{
			outputListeners.remove (l);
		}
	}
	
	void fireOpen (StreamMonitorInputFilter filter)
	{
		// While monitoring is off, each monitored call costs only this field read; the flag is
		// read outside the lock.
		if (!on) return;
		
		synchronized (inputListeners)
		{
			// The lock is held during every callback, so a slow listener delays other threads that
			// add, remove or fire on this list until it returns.
			for (int i= 0; i < inputListeners.size (); i++)
			{
				InputStreamMonitorListener listener= (InputStreamMonitorListener) inputListeners.get (i);
				
				listener.onOpen (filter);
			}
		}
	}
	
	void fireRead (StreamMonitorInputFilter filter, int b)
	{
		if (!on) return;
		
		synchronized (inputListeners)
		{
			for (int i= 0; i < inputListeners.size (); i++)
			{
				InputStreamMonitorListener listener= (InputStreamMonitorListener) inputListeners.get (i);
				
				listener.onRead (filter, b);
			}
		}
	}
	
	/**
	 * The same array goes to every listener in turn, so a listener that changes it changes what
	 * later listeners see.
	 */
	void fireRead (StreamMonitorInputFilter filter, byte[] b, int read)
	{
		if (!on) return;
		
		synchronized (inputListeners)
		{
			for (int i= 0; i < inputListeners.size (); i++)
			{
				InputStreamMonitorListener listener= (InputStreamMonitorListener) inputListeners.get (i);
				
				listener.onRead (filter, b, read);
			}
		}
	}
	
	void fireClose (StreamMonitorInputFilter filter)
	{
		if (!on) return;
		
		synchronized (inputListeners)
		{
			for (int i= 0; i < inputListeners.size (); i++)
			{
				InputStreamMonitorListener listener= (InputStreamMonitorListener) inputListeners.get (i);
				
				listener.onClose (filter);
			}
		}
	}
	
	void fireOpen (StreamMonitorOutputFilter filter)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onOpen (filter);
			}
		}
	}
	
	void fireWrite (StreamMonitorOutputFilter filter, int b)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onWrite (filter, b);
			}
		}
	}
	
	/**
	 * Overload for write(byte[]), where the whole array counts as written, unlike the offset and
	 * length form below.
	 */
	void fireWrite (StreamMonitorOutputFilter filter, byte[] b)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onWrite (filter, b);
			}
		}
	}
	
	void fireWrite (StreamMonitorOutputFilter filter, byte[] b, int offs, int len)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onWrite (filter, b, offs, len);
			}
		}
	}
	
	void fireFlush (StreamMonitorOutputFilter filter)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onFlush (filter);
			}
		}
	}
	
	void fireClose (StreamMonitorOutputFilter filter)
	{
		if (!on) return;
		
		synchronized (outputListeners)
		{
			for (int i= 0; i < outputListeners.size (); i++)
			{
				OutputStreamMonitorListener listener= (OutputStreamMonitorListener) outputListeners.get (i);
				
				listener.onClose (filter);
			}
		}
	}
	
	public boolean isOn ()
		{
		return on;
	}
	
	/**
	 * Affects only events fired from now on; output streams built while monitoring was off carry
	 * no MonOS wrapper and stay silent.
	 */
	public void setOn ()
		{
		this.on = true;
	}
	
	public void setOff ()
		{
		this.on = false;
	}
}
