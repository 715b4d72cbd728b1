package com.ixnovia.statemachine;

/**
 * Exception thrown when non-existing state machine is referenced.
 * 
 */
public class NoSuchModelExeption extends Exception {

	/**
	 * The model id given at construction, kept so getModelID can return it.
	 */
	final String smmid;

	/**
	 * Creates NoSuchModelException.
	 * 
	 * @param smmid Model ID.
	 */
	public NoSuchModelExeption(String smmid) {
		// The id is added to the message as is, so a null id reads "No such model null".
		super("No such model " + smmid);
		this.smmid = smmid;
	}

	/**
	 * Returns model ID that caused the exception.
	 * 
	 * @return Model ID.
	 */
	public String getModelID() {
		return smmid;
	}
}
