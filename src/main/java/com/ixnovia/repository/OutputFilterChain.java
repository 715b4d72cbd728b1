package com.ixnovia.repository;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines how to manage an output FilterChain
 */
public interface OutputFilterChain extends FilterChainBase
{
   /**
     * Executes all registered filter elements
     * 
     * @return An OutputStream which will filter data written to it
     */
    public OutputStream doOutputFilter(OutputStream out) throws IOException, com.ixnovia.security.SecurityException;
}
