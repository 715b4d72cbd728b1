/*
 * Output filter that returns the stream it receives unchanged. It keeps the chain and alias from
 * construction so callers can read them back.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;

public class DefaultOutputFilter implements OutputFilter{
    final OutputFilterChain chain;
    final String alias;

    public DefaultOutputFilter(final OutputFilterChain chain, final String alias) {
        this.chain = chain;
        this.alias = alias;
    }

    public java.io.OutputStream doOutputFilter(final java.io.OutputStream is) throws java.io.IOException,
            com.ixnovia.security.SecurityException {
        // Returns the same object it was given, so a null argument comes back as null and nothing
        // is wrapped.
        return is;
    }

    public String getAlias() {
        return this.alias;
    }

    public OutputFilterChain getChain() {
        return this.chain;
    }

}
