/*
 * Marshallable, proxy-aware holder of raw bytes returned by getBytes.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;

public interface ByteArrayObject extends Marshalled, ProxiedObject {
	
	public byte[] getBytes();
	
}
