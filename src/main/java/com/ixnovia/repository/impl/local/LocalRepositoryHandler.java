/*
 * Gives a repository handler over a directory of the local filesystem. Several static newHandler
 * factories build a local configuration (from the working directory, a path, a File, a path plus
 * alias, or a Properties object) and pass it to the single constructor. That constructor casts the
 * configuration to LocalRepositoryConfiguration and builds the administrator with its
 * force-security flag. The root directory is resolved from the mounting point on the first
 * getRootFolder call and cached in root, and the mounting point string also serves as the
 * handler's UUID.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.impl.RepositoryAdministratorImpl;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * This implementation of a repository handler offers access to the local
 * filesystem, rooted at the configured mounting point.
 */
public class LocalRepositoryHandler extends AbstractRepositoryHandler
{

    /**
     * Property key that LocalRepositoryHandlerPropertiesFactory reads to get the mounting point
     * path.
     */
    public static final String MOUNTING_POINT_KEY = "com.ixnovia.repository.local.root";
    /**
     * Property key for the force-security flag; the properties factory treats only a
     * case-insensitive "true" as true.
     */
    public static final String FORCE_SECURITY_KEY = "com.ixnovia.repository.local.force_security";

    
    /**
     * Cached root directory; null until getRootFolder first resolves it and never recomputed
     * afterwards, so later mounting point changes in the configuration are not picked up.
     */
    protected File root;

    
    @Override
    public RepositoryConfiguration getConfiguration() {
        return this.config;
    }


    
    public LocalRepositoryHandler(RepositoryConfiguration config) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException{
        // The cast makes any configuration that isn't a LocalRepositoryConfiguration fail with
        // ClassCastException before the superclass constructor runs; its force-security flag is
        // handed to the RepositoryAdministratorImpl.
        super(config, new RepositoryAdministratorImpl(
                ((LocalRepositoryConfiguration) config).getForceSecurity()));

    }
    
    /**
     * Handler based on current user.dir as mounting point,
     * without security.
     */
    public static LocalRepositoryHandler newHandler(){
        try {
            // Security is off (false) and the mounting point is the JVM's working directory; the
            // three checked security exceptions are rethrown unchecked, so the factory needs no
            // throws clause.
            return new LocalRepositoryHandler(new DefaultLocalRepositoryConfiguration(false, System.getProperty("user.dir")));
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (SecuritySessionContainerAdministratorException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Handler built from the given properties, using alias as the
     * default repository nick.
     */
    public static LocalRepositoryHandler newHandler(Properties props, String alias) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException{        
        // Writes the alias into the caller's own Properties object, so the change stays visible to
        // the caller after this returns.
        props.setProperty("com.ixnovia.repository.default_repository_nick", alias);
        return new LocalRepositoryHandler(new LocalRepositoryHandlerPropertiesFactory(props).construct());
    }
    
    
    
    /**
     * Factory. Default unsecured handler, based on given root directory.
     * @param mountingPoint
     */
    public static LocalRepositoryHandler newHandler(File mountingPoint) {
        // Delegates with the File's path as given, so a relative File stays relative.
        return newHandler(mountingPoint.getPath());
    }
    
    
    /**
     * Factory. Default unsecured handler, based on given path of root directory.
     * @param mountingPoint
     */
    public static LocalRepositoryHandler newHandler(String mountingPoint) {
        try {
            return new LocalRepositoryHandler(new DefaultLocalRepositoryConfiguration(false, mountingPoint));
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (SecuritySessionContainerAdministratorException e) {
            throw new RuntimeException(e);
        }
    }
    
    

    

    /**
     * Factory. Default unsecured handler, based on given
     * root directory and alias.
     */
    public static LocalRepositoryHandler newHandler(String mountingPoint, String alias) {
        // Uses setters instead of the two-argument constructor so the alias can be set too;
        // security stays off.
        DefaultLocalRepositoryConfiguration config = new DefaultLocalRepositoryConfiguration();
        config.setForceSecurity(false);
        config.setAlias(alias);        
        config.setMountingPoint(mountingPoint);        
        try {
            return new LocalRepositoryHandler(config);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (SecuritySessionContainerAdministratorException e) {
            throw new RuntimeException(e);
        }
    }
    
    

    @Override
    public RepositoryDocument getDocumentById(Object id) throws IOException, RemoteException{
        // Any id is reduced to its toString form, so only that string reaches getDocument.
        return getDocument(id.toString());
    }
    


    public RepositoryFolder getRootFolder() {
        // Resolved only once, and the existence check runs only then, so a mounting point removed
        // later is not reported here.
        if (root == null) {
            String mountingPoint = ((LocalRepositoryConfiguration) config).getMountingPoint();
            root = new File(mountingPoint);
            if (!root.exists())
                throw new IllegalStateException("Path " + mountingPoint
                        + " not found.");
        }
        // A new folder object is built on each call over the same cached root; its checked
        // exceptions are rethrown unchecked.
        try {
            return new LocalRepositoryFolder(
                    root, this, false, 
                    new LazyConfiguration("/", "/", true));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (StateMachineException e) {
            throw new RuntimeException(e);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public Object getUUID() {
        // Two handlers with the same mounting point string report equal UUIDs, while different
        // spellings of the same directory give different ones.
        return ((LocalRepositoryConfiguration) this.config).getMountingPoint();
    }





}
