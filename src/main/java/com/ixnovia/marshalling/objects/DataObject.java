/*
 * Declares an ordered, editable collection whose entries are addressed by position or by a UUID
 * string. It offers insert, set, add and remove operations that may fail with
 * MarshallingException, lookup by name through findObject, and copying through createCopy. It is
 * also marshallable, visitable, a name register and proxy-aware.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.proxies.ProxiedObject;

public interface DataObject extends Marshalled,NameRegister,Visitable,ProxiedObject {

	public Object[] getData();
			
	public void insertObject(int pos, Object obj) throws MarshallingException;
	
	public Object setObject(int pos, Object obj) throws MarshallingException;
	
	public Object setObject(String uuid, Object obj) throws MarshallingException;
	
	public Object getObject(String uuid);
	
	public void addObject(Object obj) throws MarshallingException;
	
	public void removeObject(Object obj) throws MarshallingException;
    
    public void removeByUUID(String uuid) throws MarshallingException;
	
	public void removeObject(int pos) throws MarshallingException;
	
    public Object findObject(String name) throws NameRegisterException;
	
	public DataObject createCopy();
	
}
