/*
 * Unchecked exception that carries only a message.
 */
package com.ixnovia.statemachine.impl;

public class MetastatesInconsistencyException extends RuntimeException{
	public MetastatesInconsistencyException(String msg){
		super(msg);
	}
}
