/*
 * A filter chain that turns one input stream into its filtered form.
 */
package com.ixnovia.repository;

import java.io.IOException;
import java.io.InputStream;

public interface InputFilterChain extends FilterChainBase {

  InputStream doInputFilter(InputStream in) throws IOException, com.ixnovia.security.SecurityException;

}
