package com.ixnovia.tasks;

import java.io.Serializable;
import java.util.UUID;

/**
 * Owner identified by a random id made at construction, so it can travel to a remote task
 * controller: a copy equals the original, while two owners made separately never equal.
 */
public class UniqueOwner implements Owner, Serializable {
	/**
	 * A fixed value keeps owners serialized before a recompile readable, and still equal to their
	 * originals.
	 */
	static final long serialVersionUID = 1001L;

	final UUID uid;

	public UniqueOwner() {this.uid = UUID.randomUUID();}
	public int hashCode() {return this.uid.hashCode();}
	public boolean equals(Object obj) {
		if (obj instanceof UniqueOwner)
			return this.uid.equals(((UniqueOwner)obj).uid);
		return false;
	}
}
