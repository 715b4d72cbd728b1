package com.ixnovia.repository.proxy;

import com.ixnovia.repository.factories.PropertiesFactory;

import java.util.Properties;

/**
 * Builds the configuration of a neighbourhood session from link properties (as the links that
 * NeighbourRepositoryHandler makes name it); it needs no settings beyond the generic ones.
 */
public class NeighbourRepositoryHandlerPropertiesFactory extends PropertiesFactory {

    public NeighbourRepositoryHandlerPropertiesFactory(Properties props) {
        // All settings are read by PropertiesFactory; this subclass adds only its type.
        super(props);
    }
}
