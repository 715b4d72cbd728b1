package com.ixnovia.model;

/**
 * State containing subvertices, which may be concurrent regions.
 */
public interface CompositeState extends State {
    public StateVertex[] getSubvertices();
    /**
     * Return a vertex with the given name. Return null if this vertex is
     * not contained.
     */
    public StateVertex getVertexByName(String name);
    /**
     * Lookup by model id, in contrast to getVertexByName.
     */
    public StateVertex getVertexById(String id);
    public boolean isConcurrent();
    public Object acceptChildren(StateVertexVisitor v, Object data);
}
