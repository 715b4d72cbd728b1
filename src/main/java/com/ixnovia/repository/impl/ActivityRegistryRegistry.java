/*
 * Keeps a registry of activity registries: each entry is stored under its id with an '@' prefix,
 * and lookup strips that prefix to fetch the real activity from the administrator and insists it
 * is itself a Registry.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;
import com.ixnovia.model.Entity;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.util.xmlbuilders.DirectorException;

import java.io.IOException;

public class ActivityRegistryRegistry extends FormalActivityRegistry
{
    public static final String ACTIVITY_REGISTRIES_XML_PATH = "/.security/activityRegistries.xml";
    private RepositoryAdministrator admin;

    public ActivityRegistryRegistry(PrivilegedModeSwitcher pms, RepositoryAdministrator admin)   
    throws IOException, DirectorException
    {
        super(pms, admin, ACTIVITY_REGISTRIES_XML_PATH);
        // The administrator is kept in a field because getItem uses it to resolve referenced
        // activities.
        this.admin = admin;
        if (!hasItem(getId()))
        {
        }	 
    }
    
    @Override
    public Entity getItem(String activityId, Active invoker) throws NoSuchActivityException
    {
        Activity act = (Activity) super.getItem(activityId, invoker);
        // Drops the first character, the '@' added in register, so an entry stored as "@a.b.Reg"
        // resolves to activity "a.b.Reg".
        String refId = act.getId().substring(1);
        Activity regAct = admin.getActivity(refId, invoker);
        if (regAct instanceof Registry)
        {
            return regAct;
        }
        else
        {
            // Thrown unchecked, outside the declared NoSuchActivityException, when the resolved
            // activity is not a Registry.
            throw new IllegalArgumentException("Activity "+activityId+" does not implement "+Registry.class.getName());
        }    
    }    
    
    @Override
    public void register(Entity entry)
    {
        // Routes through the three-argument register so the '@' prefix is applied exactly once.
        register(entry.getId(), entry.getName(), entry.getDescription());
    }
	
    /**
     * Registers the corresponding activity into this registry.
     * The id of the registered activity is prefixed with '@' so it refers to the registry itself.
     */
	@Override
	public synchronized void register(String aid, String name, String descr)
	{
        aid = '@' + aid;
        super.register(aid, name, descr);
	}
    
	@Override
	public String getName()
	{
		return "ActivityRegistryRegistry";
	}
	
	@Override
	public String getDescription()
	{
		return "Allows registering an activity registry";
	}
	
	@Override
	public String getId()
	{
		return "com.ixnovia.repository.impl.ActivityRegistryRegistry";
	}
    
    
}
