package com.ixnovia.util.xmlbuilders;

/**
 * Drives a Builder tree from some input source.
 */
public interface Director
{
    public void construct() throws DirectorException;
    public Builder getBuilder();
}
