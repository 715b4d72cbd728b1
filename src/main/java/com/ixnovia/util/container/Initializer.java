package com.ixnovia.util.container;

import com.ixnovia.repository.RepositoryHandler;

/**
 * Interface which defines bean initialization mechanism. Standard beans can't be initialized with properties if no
 * containers like Spring or EJB container is used. Initializer defines different mechanisms to initialize a bean.
 * Initializer instances are bean factories which take care on bean initialization.
 * 
 */
public interface Initializer {
    
    /**
     * Create new instance based on bean class name defined in this initializer.
     * 
     * @return
     *   newly created and initialized instance.
     */
    public abstract Object newInstance() throws Exception;

    /**
     * Create new instance based on bean class. Properties file is checked to find out if this class needs to be
     * modified.
     * 
     * @return
     *  newly created and initialized instance.
     */
    public abstract Object newInstance(Class clazz) throws Exception;

    /**
     * Create new instance based on bean class. Properties file is checked to find out if this class needs to be
     * modified. Current session is used to initialize document properties.
     * 
     * @return newly created and initialized instance.
     */
    public abstract Object newInstance(Class clazz, RepositoryHandler session)
            throws Exception;

}
