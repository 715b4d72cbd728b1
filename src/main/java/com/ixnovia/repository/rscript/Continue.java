/*
 * Unchecked marker exception with no state, final like Break.
 */
package com.ixnovia.repository.rscript;

public final class Continue extends RuntimeException {
}
