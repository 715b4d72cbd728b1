package com.ixnovia.model;

/**
 * An n-ary synchronization vertex.  The kind of the vertex must be a bar.  The
 * intent is that the bounded outgoing transitions must all complete before any
 * of the outgoing transitions terminate.  If the synch is unbounded, the
 * matching incoming transitions on the other side of the synchronization also
 * form unbounded synchronization. If the synchronization is bounded, the
 * bounded outgoing transitions may be matched with unbounded synch pushes from
 * the other side.
 *
 */
public interface SynchState extends StateVertex{
    /**
     *
     * The unbounded or unspecified multiplicity.
     */
    public final int UNSPECIFIED = Integer.MAX_VALUE;

    /**
     *
     * Specify the number of bounded outgoing transitions that must be made
     * before any completion transition on the other side of the
     * synchronization.  If this value is UNSPECIFIED, the synch is unbounded.
     */
    int getBound();
}
