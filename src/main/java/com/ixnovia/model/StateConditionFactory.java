/*
 * Turns condition source text into StateCondition objects, and lets a system property select a
 * subclass of this factory. Parsing happens once, in the StateConditionImpl constructor, which
 * keeps both the parse tree and the source text; probe evaluates that tree against a Stamp. The
 * impl is itself a StateMachineListener. On enter and exit it probes the machine's current stamp
 * and forwards the event to its own listeners only when the condition holds. Equality, hashing and
 * toString use only the alias.
 */
package com.ixnovia.model;

import com.ixnovia.model.condparser.ASTDefaultStateCondition;
import com.ixnovia.model.condparser.ASTState;
import com.ixnovia.model.condparser.ASTStateAndExpression;
import com.ixnovia.model.condparser.ASTStateCondition;
import com.ixnovia.model.condparser.ASTStateNotExpression;
import com.ixnovia.model.condparser.ASTStateOrExpression;
import com.ixnovia.model.condparser.ASTStatePath;
import com.ixnovia.model.condparser.ASTStateUnaryExpression;
import com.ixnovia.model.condparser.InterpreterException;
import com.ixnovia.model.condparser.Node;
import com.ixnovia.model.condparser.ParseException;
import com.ixnovia.model.condparser.SimpleNode;
import com.ixnovia.model.condparser.StateConditionParser;
import com.ixnovia.model.condparser.StateConditionParserVisitor;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateConditionFactory {
	static final public String STATE_CONDITION_FACTORY_IMPL_KEY = "com.ixnovia.model.StateConditionFactory";
	/**
	 * Instantiates a StateConditionFactory of the class named by the system
	 * property STATE_CONDITION_FACTORY_IMPL_KEY. If the property is not set,
	 * a default factory is created.
	 * 
	 * @return a StateConditionFactory
	 * @throws IllegalStateException if the named factory cannot be instantiated
	 */
	public static StateConditionFactory newInstance(){
		// An unset property falls back to this base class. A set property names a class that is
		// loaded and instantiated on every call.
		String factClassName = System.getProperty( STATE_CONDITION_FACTORY_IMPL_KEY );
        if( factClassName == null) 
            return new StateConditionFactory();
		// Any failure here is logged and rethrown as IllegalStateException with only the message.
		// This covers an unknown class name, a class without an accessible no-argument
		// constructor, and a class that is not a StateConditionFactory (ClassCastException at the
		// cast).
		try{
			java.lang.Class factClass = java.lang.Class.forName( factClassName );
			Object fact = factClass.newInstance();
			return( StateConditionFactory )fact;
		}
		catch( Exception e ){
			Log.err( e );
			throw new IllegalStateException( e.getMessage() );
		}
	}

    /**
     * Protected, so instances come from newInstance or from subclasses.
     */
    protected StateConditionFactory() {}

    public StateCondition parse( String alias, String source ) throws StateConditionException {
        try{
            return new StateConditionImpl( alias, source );
        }catch( ParseException e ){
            // The wrapped ParseException stays as the cause, and the source is appended to the
            // message.
            throw new StateConditionException( "Syntax problem", source, e);
        }
    }
    
    public StateCondition parse(String source ) throws StateConditionException {
        try{
            // Every condition parsed through this overload gets the alias "". Because equals and
            // hashCode use only the alias, all such conditions compare equal to one another
            // regardless of their source.
            return new StateConditionImpl( "", source );
        }catch( ParseException e ){
            throw new StateConditionException( "Syntax problem", source, e);
        }
    }
   
    static class StateConditionImpl implements StateCondition, Serializable{
    	/**
    	 * The parse tree is not serialized. readObject rebuilds it from source, so source must
    	 * always hold the text that produced sc.
    	 */
    	transient ASTStateCondition sc;
    	String source;
    	String alias;
        
        /**
         * defaultReadObject must run first, because it restores source and alias. Only after that
         * can source be parsed again into sc.
         */
        private void readObject(ObjectInputStream ois) 
            throws ClassNotFoundException, IOException, ParseException {
          //always perform the default de-serialization first
          ois.defaultReadObject();
          sc = new StateConditionParser( new StringReader( source )).StateCondition();
        }
        
    	/**
    	 * Keeps registration order for notification and ignores a second add of the same listener.
    	 * The field is not transient, so it is serialized with the condition, and every registered
    	 * listener must then be Serializable.
    	 */
    	Set listeners= new LinkedHashSet();

    	public StateConditionImpl( String alias, String source ) throws ParseException{
    		sc = new StateConditionParser( new StringReader( source )).StateCondition();
    		this.source = source;
    		this.alias = alias;
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.ixnovia.model.StateCondition#getAlias()
    	 */
    	public String getAlias() {
    		return alias;
    	}
    
    	/* (non-Javadoc)
    	 * @see com.ixnovia.model.StateCondition#probe(com.ixnovia.model.Stamp)
    	 */
    	public boolean probe( Stamp stamp ) {
            try{
                return sc.eval( stamp );
            }catch( InterpreterException e ){
                // Wrapped in an unchecked exception because the probe signature in StateCondition
                // declares no checked exceptions.
                throw new RuntimeException( e );
            }
    	}
    
    	/* (non-Javadoc)
    	 * @see com.ixnovia.model.StateCondition#localize(java.util.ResourceBundle, java.lang.String)
    	 */
    	public String localize( ResourceBundle bundle, String prefix ) {
    		// For each state identifier found in the tree, replaces every literal occurrence in
    		// the source text with its bundle value. For example, with prefix "st." and a bundle
    		// entry "st.A" = "Alpha", each "A" becomes "Alpha". Replacements are applied one after
    		// another to the running result.
    		Set states = getStatesInExpr();
    		String result= new String( source );
    		for(Iterator iterator= states.iterator(); iterator.hasNext();){
    			String state= (String)iterator.next();
    			Pattern p= Pattern.compile( Pattern.quote( state ) );
                Matcher m= p.matcher( result );
                String val= null;
    			try{
                    // A null or empty prefix looks the identifier up as the key itself.
                    if( prefix != null && ! "".equals( prefix ))
                        val = bundle.getString( prefix+state);
    			    else
                        val = bundle.getString( state);   
                }catch( MissingResourceException e ){
                    // A missing key leaves "*" as it is and marks any other identifier as
                    // "!name!", so untranslated states stay visible in the output.
                    if("*".equals( state ))
                        val= "*";
                    else
                        val= "!"+state+"!";
                }
                // quoteReplacement keeps "$" and "\" in bundle values literal instead of reading
                // them as group references.
                result= m.replaceAll( Matcher.quoteReplacement( val ) );
    		}
    		return result;
    	}
    	
    	private Set getStatesInExpr() {
    		final Set states= new HashSet();
    		// Walks the whole parse tree depth-first. Identifiers are collected into the captured
    		// set, while the data argument stays null. The set collapses repeated identifiers into
    		// one.
    		sc.jjtAccept( 
    				new StateConditionParserVisitor(){
    					private Object acceptChildren( Node node, Object data ) { 
    						int n= node.jjtGetNumChildren();
    						for(int i= 0; i < n; i++){
    							Node child= node.jjtGetChild( i );
    							data= child.jjtAccept( this, data );
    						}
    						return data;
    					}

    			        public Object visit (SimpleNode node, Object data){ return acceptChildren(node,data);};
    			        public Object visit (ASTStateCondition node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTStatePath node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTStateOrExpression node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTStateAndExpression node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTStateUnaryExpression node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTStateNotExpression node, Object data){ return acceptChildren(node,data);};
    					public Object visit (ASTState node, Object data){
    						states.add( node.ident);
    						return acceptChildren(node,data);
    					};
                        public Object visit(ASTDefaultStateCondition node, Object data) {
                            // A default condition node contributes the fixed key "default".
                            states.add( "default");
                            return acceptChildren(node,data);                        }
    				}, 
    				null 
    		);
    		return states;
    	}
    	
    	public String getExpression(){
            return source;
        }
    	
        /* (non-Javadoc)
    	 * @see com.ixnovia.model.StateCondition#addListener(com.ixnovia.statemachine.StateMachineListener)
    	 */
    	public void addListener( StateMachineListener sml ) {
    		listeners.add( sml );
    	}
        
    	/* (non-Javadoc)
    	 * @see com.ixnovia.model.StateCondition#removeListener(com.ixnovia.statemachine.StateMachineListener)
    	 */
    	public void removeListener( StateMachineListener sml ) {
    		listeners.remove( sml );
    	}
    
    	/* (non-Javadoc)
    	 * @see com.ixnovia.statemachine.StateMachineListener#onExit(com.ixnovia.statemachine.StateMachine)
    	 */
    	public void onExit( com.ixnovia.statemachine.StateMachine sm ) {
            // Listeners hear the exit only if the machine's stamp matches the condition at the
            // moment this is called.
            if( probe( sm.getStamp()))
    		    fireOnExit( sm);
    	}
    
    	/* (non-Javadoc)
    	 * @see com.ixnovia.statemachine.StateMachineListener#onEnter(com.ixnovia.statemachine.StateMachine)
    	 */
    	public void onEnter( com.ixnovia.statemachine.StateMachine sm ) {
            if( probe( sm.getStamp()))
    		    fireOnEnter( sm);
    	}
    	private void fireOnEnter( com.ixnovia.statemachine.StateMachine sm ) {
            for(Iterator iterator= listeners.iterator(); iterator.hasNext();){
                StateMachineListener listener= (StateMachineListener)iterator.next();
                listener.onEnter( sm );
            }
    	}
    	private void fireOnExit( com.ixnovia.statemachine.StateMachine sm ) {
            for(Iterator iterator= listeners.iterator(); iterator.hasNext();){
                StateMachineListener listener= (StateMachineListener)iterator.next();
                listener.onExit( sm );
            }
    	}
    	/* (non-Javadoc)
    	 * @see java.lang.Object#equals(java.lang.Object)
    	 */
    	public boolean equals( Object obj ) {
    		if( this == obj )
    			return true;
    		// Any StateCondition implementation with the same alias counts as equal, which matches
    		// hashCode using the alias alone.
    		if( !( obj instanceof StateCondition ))
    			return false;
    		return alias.equals( (( StateCondition )obj ).getAlias() );
    	}
    
    	/* (non-Javadoc)
    	 * @see java.lang.Object#hashCode()
    	 */
    	public int hashCode() {
            return alias.hashCode();
    	}
    
    	/* (non-Javadoc)
    	 * @see java.lang.Object#toString()
    	 */
    	public String toString() {
    		return alias;
    	}
    }

}
