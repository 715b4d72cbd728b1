/*
 * Name register that interpret(Writer, NameRegister) notifies before a run starts and again when
 * it ends, even after a failure.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.NameRegister;

public interface InterpreterContext extends NameRegister {
	
	public void beforeInterpreted(Interpreter executor);
	
	public void afterInterpreted(Interpreter executor);
	
}
