package com.ixnovia.repository;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines what is an OutputFilter
 */
public interface OutputFilter extends FilterBase
{
    /**
     * @return An OutputStream which will filter data written to it
     */
    public OutputStream doOutputFilter(OutputStream out)throws IOException,com.ixnovia.security.SecurityException;
    
    /**
     * @return the current FilterChain in this OutputFilter
     */
    public OutputFilterChain getChain();
}
