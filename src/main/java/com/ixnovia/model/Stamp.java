package com.ixnovia.model;

import com.ixnovia.active.Registry;
import com.ixnovia.metadata.AnnotatedImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * State configuration stamp. The main goal is to
 * build the stamp in one string ( see pattern composite ). A string representation of
 * this configuration may look like follows: <pre>
 *
 * a.) A
 * b.) A/1
 * c.) A/{1}
 * d.) A/{B,C}
 * e.) A/{
 *         B/{a,b},
 *         {
 *          {B1/{b1a,b1b} , B2 },
 *          { B3/{b3a,b3b} , B4 }
 * 
 * }
 * }
 *
 * In this example (a.) is represented by one state and (b.) by two
 * states,namely by the state A and the state 1. (c.) is illegal. (d.) repesents
 * three states, A,B and C. (e.) shows how the state A contains the composite
 * state B ( which contains two substates, a and b )and the concurrent composite
 * in B1 ( which contains the composite state b1 ( containing to substates b1a
 * and b1b ) and the compsite state B2) and B3 ( containing to states b3a and
 * b3b) and B4. For instance, if a state machine is in a configuration described
 * in (e.) it may be asked if this configuration matches the state expression :
 * A/{a,b}. The transition between those configurations is obvious. Remove all
 * states that does not occur in the expression ( B1,B3,b1a,b1b,b3a and b3b) and
 * check if the given expression matches the stamp in the remaining set.
 *
 * </pre>
 *
 */
public class Stamp implements Serializable, Cloneable {
    static final long serialVersionUID = 1001;
    /**
     * Transient, so a deserialized stamp keeps only the cached fields below and cannot rebuild
     * them from the descriptor.
     */
    private transient State descr;
    /**
     * Children in model order; for a concurrent state there is one entry per region.
     */
    private final List subStamps;
    private boolean isUnknown;
    private String name;
    private boolean isFinal;
    private boolean isComposite;
    private boolean isTop;
    private boolean isRegion;
    private boolean isConcurrent;
    private String stateId,
            modelId;

    /**
     * Creates a stamp following the expression syntax. The expression is
     * evaluated with the state names of the given model. The semantics of an
     * expression is independent from its context. For instance, an sequential
     * expression (state expression without slash or curly brackets) can be used
     * to describe both, a sequential state A, as a substate in an sequential
     * composite state B. e.a. "B/A" or Within a concurrent context e.a
     * "B/{A,C}" Be aware of eliminating unused composite states in expressions.
     * For instance an expression "root/{r1/A,r2/B}" conforms the state
     * configuration root/{r1/A,r2/B/{b1,b2}}. regardless of the fact that state
     * B is not explicitly listed at the right side of the slash r2. On the
     * other hand, the expression "root/{r1/A,r2/{B}}" conforms only the
     * configuration root/{r1/A,r2/{B}}, i.e. to root/{r1/{},r2/{B}} and so on
     * till root/{r1/{a},r2/{B}}.
     * 
     * @param model
     *            StateMachine
     * @param expression
     *            String
     */
    public Stamp( StateMachine model, String expression ) throws StampException {
        // The stamp built here stands for the top state; the parsed expression becomes its child
        // stamps.
        subStamps = new ArrayList();
        Vector tokens = tokenize( expression );
        descr = model.getTop();
        // The whole expression is matched against the children of the top state, so it must start
        // with a name of a direct substate of the top, or "*".
        consumeStamp( this, model.getTop(), tokens );
        initializeFieldsFromDescriptor();
    }
    /**
     * @param descriptor
     *            State
     * @param subStamps
     *            List
     */
    public Stamp( State descriptor, List subStamps ) {
        this.descr = descriptor;
        this.subStamps = subStamps;
        initializeFieldsFromDescriptor();
    }

    /**
     * Builds the stamp of the given state along its chain of containers.
     * Sibling regions on that path are represented by unknown ('*') stamps.
     * 
     * @param state
     *            State
     */
    public Stamp( State state ) {
        // Collects the state and its containers, then pops from the top downward so each stamp is
        // built inside its parent's stamp.
        subStamps = new ArrayList();
        Stack ds = new Stack();
        do {
            ds.push( state );
            state = state.getContainer();
        } while ( state != null );
        Stamp stamp = this;
        stamp.descr = (State)ds.pop();
        for ( ; !ds.isEmpty(); ) {
            stamp = constructStamp( stamp, (State)ds.pop() );
        }
        initializeFieldsFromDescriptor();
    }
    
    private Stamp() {
        subStamps = new ArrayList();
    }
    

    /**
     * Copies descriptor properties into plain fields so they survive serialization; must be called
     * after descr is set and before any getter is used.
     */
    private void initializeFieldsFromDescriptor() {
        isUnknown = descr instanceof Unknown;
        name = descr.getName();
        isFinal = descr instanceof FinalState;
        isComposite = descr instanceof CompositeState;
        isTop = descr.getContainer() == null;
        isRegion = descr.isRegion();
        if ( isComposite ) {
            isConcurrent = ( (CompositeState)descr ).isConcurrent();
        } else {
            isConcurrent = false;
        }
        
        // Unknown returns no model, so the model id stays null for '*' stamps.
        modelId = descr.getModel() != null ? descr.getModel().getId() : null;
        stateId = descr.getId();
    }

    /**
     * Adds the stamp for substate and an unknown stamp for every other region of the parent;
     * returns the substate's stamp so the next level nests inside it.
     */
    private Stamp constructStamp( Stamp parent, State substate ) {
        CompositeState cont = (CompositeState)parent.descr;
        Stamp substamp = new Stamp();
        StateVertex[] vertices = cont.getSubvertices();
        for ( int i = 0; i < vertices.length; i++ ) {
            StateVertex vertice = vertices[i];
            // Matched by id, not by name; if no vertex matches, the returned stamp has no
            // descriptor and building stops with an exception at the next step.
            if ( vertice.getId().equals( substate.getId() ) ) {
                substamp.descr = (State)vertice;
                substamp.initializeFieldsFromDescriptor();
                parent.subStamps.add( substamp );
            } else if ( vertice instanceof State && ( (State)vertice ).isRegion() ) {
                Stamp st = new Stamp();
                st.descr = new Unknown( cont );
                st.initializeFieldsFromDescriptor();
                parent.subStamps.add( st );
            }
        }
        return substamp;
    }


    public String getStateId() {
        return stateId;
    }
    
    public String getModelId() {
        return modelId;
    }    
    /**
     * @return boolean
     */
    public boolean isUnknown() {
        return isUnknown;
    }
    /**
     * @return boolean
     */
    public boolean isFinal() {
        return isFinal;
    }
    public boolean isComposite() {
        return isComposite;
    }
    /**
     * @return boolean
     */
    public boolean isConcurrent() {
        return isConcurrent;
    }
    /**
     * @return boolean
     */
    public boolean isTop() {
        return isTop;
    }
    
    /**
     * @return String
     */
    public String getName() {
        return name;
    }
    public Stamp[] getSubStamps() {
        return (Stamp[])subStamps.toArray( new Stamp[subStamps.size()] );
    }

    /**
     * Accepting visitor methodology.
     * 
     * @param vis
     *            StampVisitor
     * @param data
     *            Object
     * @return Object
     */
    public Object accept( StampVisitor vis, Object data ) {
        return vis.visit( this, data );
    }

    /**
     * Visits children in list order, handing the value returned by one to the next, so the result
     * is a fold over the children.
     */
    public Object acceptChildren( StampVisitor vis, Object data ) {
        if ( subStamps == null ) { return data; }
        for ( Iterator iterator = subStamps.iterator(); iterator.hasNext(); ) {
            Stamp subStamp = (Stamp)iterator.next();
            data = subStamp.accept( vis, data );
        }
        return data;
    }

    /**
     * Rewrites "/{" to "{" so "A/{B,C}" becomes the tokens A { B , C }; a lone slash such as "A/B"
     * opens a bracket that is closed before the next ',' or '}' of its level, giving A { B }.
     */
    Vector tokenize( String source ) {
        int pos = source.indexOf( "/{" );
        for ( ; pos >= 0; pos = source.indexOf( "/{" ) ) {
            source = source.substring( 0, pos ) + '{' + source.substring( pos + 2 );
        }
        StringTokenizer tokenizer = new StringTokenizer( source, "{},/", true );
        Vector tokens = new Vector();
        Stack open = new Stack();
        int slashes = 0;
        for ( ; tokenizer.hasMoreTokens(); ) {
            String token = tokenizer.nextToken();
            if ( token.equals( "/" ) ) {
                tokens.add( "{" );
                slashes++;
                continue;
            }
            if ( token.equals( "," ) || token.equals( "}" ) ) {
                for ( ; slashes > 0; slashes-- ) {
                    tokens.add( "}" );
                }
            }
            if ( token.equals( "{" ) ) {
                open.push( new Integer( slashes ) );
                slashes = 0;
            } else if ( token.equals( "}" ) && !open.isEmpty() ) {
                slashes = ( (Integer)open.pop() ).intValue();
            }
            tokens.add( token );
        }
        for ( ; slashes > 0; slashes-- ) {
            tokens.add( "}" );
        }
        return tokens;
    }

    State findStateDescriptor(
            CompositeState composite,
            String state )
            throws StampException {
        // '*' matches any state and is never looked up in the model.
        if ( "*".equals( state ) ) { return new Unknown( composite ); }
        StateVertex[] descrs = composite.getSubvertices();
        for ( int i = 0; i < descrs.length; i++ ) {
            StateVertex desc = descrs[i];
            // The first vertex with that name wins; duplicate names among siblings cannot be
            // addressed separately.
            if ( state.equals( desc.getName() ) ) {
                if ( desc instanceof State ) {
                    return (State)desc;
                } else {
                    throw new StampException( "The vertex " + state + " is not a state" );
                }
            }
        }
        throw new StampException( "No relevant state found in the model for alias " + state );
    }

    /**
     * Reads one state name and its optional bracketed children, appending the result to
     * parentStamp; recursion consumes tokens in place.
     */
    void consumeStamp(
            Stamp parentStamp,
            CompositeState composite,
            Vector tokens )
            throws StampException {
        String state = consume( tokens );
        State descr = findStateDescriptor( composite, state );
        Stamp stamp = new Stamp();
        stamp.descr = descr;
        stamp.initializeFieldsFromDescriptor();
        parentStamp.subStamps.add( stamp );
        if ( lookAheadLeftBracket( tokens ) ) {
            if ( descr instanceof Unknown ) {
                throw new StampException( "Invalid state stamp." );
            } else if ( descr instanceof CompositeState ) {
                consume( tokens ); // consume '{'
                CompositeState compos = (CompositeState)descr;
                // A concurrent state needs exactly one sub-expression per region, in region order,
                // separated by commas; e.g. two regions require "{x,y}".
                if ( compos.isConcurrent() ) {
                    StateVertex[] regions = compos.getSubvertices();
                    boolean closed = false;
                    for ( int i = 0; i < regions.length; i++ ) {
                        Stamp subStamp = new Stamp();
                        subStamp.descr = (State)regions[i];
                        subStamp.initializeFieldsFromDescriptor();
                        // Each region's contents are parsed against that region, so names must be
                        // substates of the region, not of the concurrent state.
                        consumeStamp( subStamp, (CompositeState)regions[i], tokens );
                        stamp.subStamps.add( subStamp );
                        if ( lookAheadComma( tokens ) ) {
                            consume( tokens ); // consume comma
                        } else {
                            if ( stamp.subStamps.size() != regions.length ) {
                                throw new StampException( "Invalid stamp, invalid number of nested stamps ("
                                                    + stamp.subStamps.size() + " required ("
                                                    + regions.length
                                                    + ").");
                            }
                            closed = true;
                            break;
                        }
                    }
                    // the region list must end after the last region, not with a comma
                    if ( !closed ) {
                        throw new StampException( "Invalid stamp, invalid number of nested stamps ("
                                            + stamp.subStamps.size() + " required ("
                                            + regions.length
                                            + ").");
                    }
                } else {
                    consumeStamp( stamp, compos, tokens );
                }
                String rb = consume( tokens ); // consume '}'
                if ( !rb.equals( "}" ) ) { throw new StampException( "Illegal state stamp. } missing." ); }
            } else {
                throw new StampException( "Invalid state stamp." );
            }
        } else if ( descr instanceof CompositeState ) {
            if ( ( (CompositeState)descr ).getSubvertices().length == 0 ) {
                // do nothing
            } else {
                throw new StampException( "Invalid state stamp." );
            }
        }
    }

    /**
     * Running out of tokens where one is required is reported as StampException, not as an index
     * error.
     */
    String consume( Vector tokens ) throws StampException {
        if ( tokens.isEmpty() ) { throw new StampException( "Illegal state stamp " + tokens.toString() ); }
        return (String)tokens.remove( 0 );
    }

    boolean lookAheadLeftBracket( Vector tokens ) {
        if ( tokens.isEmpty() ) { return false; }
        String token = (String)tokens.get( 0 );
        if ( token.equals( "{" ) ) {
            return true;
        } else
            return false;
    }

    boolean lookAheadComma( Vector tokens ) {
        if ( tokens.isEmpty() ) { return false; }
        String token = (String)tokens.get( 0 );
        if ( token.equals( "," ) ) {
            return true;
        } else
            return false;
    }


    /**
     * Top and region stamps are not printed themselves; only their first child is printed, so
     * other region children are left out here.
     */
    public String getExpression() {
        if ( isTop || isRegion ) {
            if ( !subStamps.isEmpty() ) {
                Stamp regionStamp = (Stamp)subStamps.get( 0 );
                return regionStamp.getExpression();
            } else {
                String name = this.name;
                if ( isRegion && ( name == null || "".equals( name ) ) ) {
                    name = "region";
                }
                return name;
            }
        } else {
            String expr = name;
            if ( subStamps != null && !subStamps.isEmpty() ) {
                if ( subStamps.size() == 1 ) {
                    // A single child uses toString, which gives the same as getExpression, e.g.
                    // "A/B"; several children give "A/{B,C}".
                    return expr + '/' + subStamps.get( 0 ).toString();
                } else {
                    expr += "/{";
                    for ( int i = 0; i < subStamps.size(); i++ ) {
                        Stamp subStamp = (Stamp)subStamps.get( i );
                        if ( i == 0 ) {
                            expr += subStamp.getExpression();
                        } else {
                            expr += ',' + subStamp.getExpression();
                        }
                    }
                    expr += "}";
                    return expr;
                }
            }
            return expr;
        }
    }


    public String toString() {
        return getExpression();
    }

    /**
     * Shallow copy: the clone shares the same sub-stamp list.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * This class exists for implementing string expressions like '*', which
     * means a state that matches any state.
     * 
     * @see Stamp
     */
    public static class Unknown extends AnnotatedImpl implements SimpleState {
        final CompositeState composite;
        private Unknown( CompositeState composite ) {
            this.composite = composite;
        }
        public String getId() {
            return "*";
        }
        public Transition[] getOutgoing() {
            return null;
        }
        public Transition getOutgoingTransition( String alias )
                throws NoSuchTransition {
            return null;
        }

        public Stamp getStamp() {
            return new Stamp( this );
        }

        public Transition[] getIncoming() {
            return null;
        }
        public Transition getIncomingTransition( String alias )
                throws NoSuchTransition {
            return null;
        }
        public String getName() {
            return "*";
        }
        
        public String getDescription() {
            return "Indefinite state";
        }
        public CompositeState getContainer() {
            return composite;
        }
        public Model getModel() {
            return null;
        }
        public Registry getRegistry() {
            return null;
        }
        public Transition[] getInternalTransitions() {
            return new Transition[0];
        }
        public Transition getInternalTransition( String id ) {
            return null;
        }
        public Object accept( StateVertexVisitor v, Object data ) {
            return v.visit( this, data );
        }
        public Comment getComment() {
            return null;
        }
        public Namespace getNamespace() {
            return null;
        }

        public Action getEntry() {
           return null;
        }

        public Action getExit() {
            return null;
        }

        public Action getDoActivity() {
            return null;
        }

        public Extension getExtension() {
            return null;
        }

        public boolean isReference() {
            return false;
        }

        public Object accept( ModelVisitor vis, Object data ) {
            return vis.visit( this, data );
        }
		
		public boolean isRegion(){
	        return true;
		}

        public Object narrow( java.lang.Class cls ) {
            if ( cls.isInstance( this ) ) {
                return this;
            }
            return null;
        }
    }
}
