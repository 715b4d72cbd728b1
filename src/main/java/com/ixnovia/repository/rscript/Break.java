/*
 * Thrown to end statements early; ASTSwitchStatement catches it to exit.
 */
package com.ixnovia.repository.rscript;

public final class Break extends RuntimeException {
}
