/*
 * Wraps an input stream in a filtered one and reports the chain it belongs to.
 */
package com.ixnovia.repository;

import java.io.IOException;
import java.io.InputStream;

public interface InputFilter extends FilterBase {
  InputStream doInputFilter(InputStream in) throws IOException, com.ixnovia.security.SecurityException;
  InputFilterChain getChain();
}
