/*
 * Defines a closed set of seven pseudostate kinds, each held in one shared constant of its own
 * nested subclass. Each constructor registers its instance in a static name map, so getKind turns
 * a name such as "fork" back into FORK, and toString returns the name. accept calls the Visitor
 * overload for the concrete kind, so callers can branch on the kind without instanceof tests.
 * DefaultVisitor returns the data argument unchanged, so a subclass overrides only the kinds it
 * handles.
 */
package com.ixnovia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of pseudostates. Each kind is a singleton that registers itself under
 * its name and can be looked up with getKind.
 */
public abstract class PseudostateKind {
    /**
     * One overload per kind. Each visit takes the data argument and returns a result, so a visitor
     * can pass an accumulator from call to call.
     */
    public static interface Visitor {
        Object visit( Initial k, Pseudostate pst, Object data );
        Object visit( DeepHistory k, Pseudostate pst, Object data );
        Object visit( ShallowHistory k, Pseudostate pst, Object data );
        Object visit( Junction k, Pseudostate pst, Object data );
        Object visit( Choice k, Pseudostate pst, Object data );
        Object visit( Join k, Pseudostate pst, Object data );
        Object visit( Fork k, Pseudostate pst, Object data );
    }

    /**
     * Implementation of Visitor that returns the passed data unchanged.
     */
    public static class DefaultVisitor implements Visitor {
        public Object visit( Initial k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( DeepHistory k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( ShallowHistory k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( Junction k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( Choice k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( Join k, Pseudostate pst, Object data ) {
            return data;
        }

        public Object visit( Fork k, Pseudostate pst, Object data ) {
            return data;
        }
    }

    /**
     * @see Visitor
     * @param v
     *            Visitor
     * @param pst
     *            Pseudostate
     * @param data
     *            Object
     * @return Object
     */
    public abstract Object accept( Visitor v, Pseudostate pst, Object data );

    /**
     * Must stay declared above the INITIAL through FORK constants. Static fields initialize in
     * textual order, and each constant's constructor writes to this map, so moving it below them
     * would leave it null during those constructor calls.
     */
    private static final Map map = new HashMap();
    private final String kind;
    /**
     * Private, so only the nested subclasses in this class can call it. The set of kinds is
     * therefore fixed to the seven constants declared here.
     */
    private PseudostateKind( String kind ) {
        this.kind = kind;
        map.put( kind, this );
    }

    public static class Initial extends PseudostateKind {
        private Initial() {
            super( "initial" );
        }

        /**
         * Because this is statically typed as Initial here, the Initial overload is chosen at
         * compile time. That is why every subclass repeats the same body: the base class has no
         * visit overload that takes a plain PseudostateKind.
         */
        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static Initial INITIAL = new Initial();
    public static class DeepHistory extends PseudostateKind {
        private DeepHistory() {
            super( "deepHistory" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static DeepHistory DEEP_HISTORY = new DeepHistory();

    public static class ShallowHistory extends PseudostateKind {
        private ShallowHistory() {
            super( "shallowHistory" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static ShallowHistory SHALLOW_HISTORY = new ShallowHistory();

    public static class Junction extends PseudostateKind {
        private Junction() {
            super( "junction" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static Junction JUNCTION = new Junction();

    public static class Choice extends PseudostateKind {
        private Choice() {
            super( "choice" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static Choice CHOICE = new Choice();

    public static class Join extends PseudostateKind {
        private Join() {
            super( "join" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static Join JOIN = new Join();

    public static class Fork extends PseudostateKind {
        private Fork() {
            super( "fork" );
        }

        public Object accept( Visitor v, Pseudostate pst, Object data ) {
            return v.visit( this, pst, data );
        }
    }
    public final static Fork FORK = new Fork();

    public String toString() {
        return kind;
    }

    /**
     * Names are matched exactly and are case-sensitive, so "Fork" or null fails. Any name not
     * registered by a constructor throws IllegalArgumentException rather than returning null.
     */
    public static PseudostateKind getKind( String kind ) {
        if ( !map.containsKey( kind ) ) { throw new IllegalArgumentException( "No such pseudostate " + kind ); }
        return (PseudostateKind)map.get( kind );
    }

}
