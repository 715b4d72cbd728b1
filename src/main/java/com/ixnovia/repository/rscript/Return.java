/*
 * Unchecked, so it unwinds nested calls without throws clauses, carrying the returned value.
 */
package com.ixnovia.repository.rscript;

/**
 * RuntimeException thrown by return statement.
 */
public final class Return extends RuntimeException {

	private Object returned;
	
	public Return(Object returned) {
		this.returned = returned;
	}

	public Object getReturned() {
		return returned;
	}	
	
}
