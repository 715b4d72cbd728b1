/*
 * Input filter that hands back the stream it receives unchanged. It holds only the chain and alias
 * given at construction so callers can read them back.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;

import java.io.IOException;

public class DefaultInputFilter implements InputFilter {
    final InputFilterChain chain;
    final String alias;

    public DefaultInputFilter(final InputFilterChain chain, final String alias) {
        this.chain = chain;
        this.alias = alias;
    }

    public java.io.InputStream doInputFilter(final java.io.InputStream is) throws IOException,
            com.ixnovia.security.SecurityException {
        // Returns the very object passed in, so no wrapping or checking takes place and a null
        // argument comes back as null.
        return is;
    }

    public String getAlias() {
        return this.alias;
    }

    public InputFilterChain getChain() {
        return this.chain;
    }
}
