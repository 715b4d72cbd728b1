/*
 * Declares one visit overload per vertex type, passing a data value through and returning its
 * result.
 */
package com.ixnovia.model;

public interface StateVertexVisitor {
	Object visit( State state, Object data );
	Object visit( Pseudostate pst, Object data );
	Object visit( SynchState ss, Object data );
	Object visit( SimpleState ss, Object data );
	Object visit( CompositeState cs, Object data );
	Object visit( FinalState fs, Object data );	
}
