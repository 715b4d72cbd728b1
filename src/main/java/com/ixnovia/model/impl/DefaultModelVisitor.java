/*
 * Implements each ModelVisitor overload by returning data unchanged, so a subclass overrides only
 * the element kinds it handles and inherits pass-through for the rest. The overload that runs is
 * fixed at compile time by the static type each accept method passes. For example,
 * CallActionImpl.accept hands over a CallActionImpl and lands on visit(CallAction).
 * ActionImpl.accept hands over an ActionImpl and lands on visit(Action). Because the defaults
 * never forward from a specific overload to a more general one, handling visit(Action) alone does
 * not cover call, create or completion actions.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Action;
import com.ixnovia.model.ActionExpression;
import com.ixnovia.model.Argument;
import com.ixnovia.model.Attribute;
import com.ixnovia.model.BehavioralFeature;
import com.ixnovia.model.BooleanExpression;
import com.ixnovia.model.CallAction;
import com.ixnovia.model.CallEvent;
import com.ixnovia.model.Classifier;
import com.ixnovia.model.Comment;
import com.ixnovia.model.CompletionAction;
import com.ixnovia.model.CompositeState;
import com.ixnovia.model.CreateAction;
import com.ixnovia.model.Element;
import com.ixnovia.model.Event;
import com.ixnovia.model.Expression;
import com.ixnovia.model.Feature;
import com.ixnovia.model.FinalState;
import com.ixnovia.model.Guard;
import com.ixnovia.model.Method;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Multiplicity;
import com.ixnovia.model.MultiplicityRange;
import com.ixnovia.model.Namespace;
import com.ixnovia.model.ObjectSetExpression;
import com.ixnovia.model.Operation;
import com.ixnovia.model.Parameter;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.SendAction;
import com.ixnovia.model.Signal;
import com.ixnovia.model.SignalEvent;
import com.ixnovia.model.SimpleState;
import com.ixnovia.model.State;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StructuralFeature;
import com.ixnovia.model.SynchState;
import com.ixnovia.model.Transition;
import com.ixnovia.model.UninterpretedAction;

/**
 * A visitor that does nothing.
 *
 */
public class DefaultModelVisitor implements ModelVisitor{
    /**
     * ElementImpl.accept lands here for elements whose classes do not override accept.
     */
    public Object visit(Element element,Object data){
        return data;
    }

    public Object visit(SignalEvent signalEvent,Object data){
        return data;
    }

    public Object visit(ModelElement modelElement,Object data) {
        return data;
    }

    public Object visit(Model model,Object data){
          return data;
    }

    public Object visit(Comment comment,Object data){
        return data;
    }

    public Object visit(Event event,Object data){
          return data;
    }

    public Object visit(Namespace namespace,Object data){
          return data;
    }

    /**
     * Written fully qualified, because the simple name Package would mean java.lang.Package
     * without an import.
     */
    public Object visit(com.ixnovia.model.Package pkg,Object data){
          return data;
    }

    public Object visit(CallEvent callEvent,Object data){
          return data;
    }

    public Object visit(Operation operation,Object data){
          return data;
    }

    public Object visit(Parameter parameter,Object data){
          return data;
    }

    public Object visit(Classifier classifier,Object data){
          return data;
    }

    public Object visit(Signal signal,Object data){
        return data;
    }

    public Object visit(StateMachine stateMachine,Object data){
          return data;
    }

    public Object visit(State state,Object data){
          return data;
    }

    public Object visit(Pseudostate pseudostate,Object data){
          return data;
    }

    public Object visit(SynchState synchState,Object data){
          return data;
    }

    public Object visit(CompositeState compositeState,Object data){
          return data;
    }

    public Object visit(SimpleState simpleState,Object data){
          return data;
    }

    public Object visit(Transition transition,Object data){
          return data;
    }

    public Object visit(Guard guard,Object data){
          return data;
    }

    public Object visit(Expression expression,Object data){
          return data;
    }

    public Object visit(BooleanExpression expression,Object data){
          return data;
    }

    public Object visit(ObjectSetExpression expression,Object data){
          return data;
    }

    /**
     * Reached from ActionImpl.accept. CallActionImpl, CompletionActionImpl and CreateActionImpl
     * override accept, so their instances go to their own overloads and never come here.
     */
    public Object visit(Action action,Object data){
          return data;
    }

    /**
     * Reached from ArgumentImpl.accept. A traversal that wants argument values must still read
     * them through Argument.getValue, since nothing here descends into them.
     */
    public Object visit(Argument argument,Object data){
        return data;
    }

    public Object visit(FinalState finalState,Object data){
        return data;
    }

    public Object visit(Feature feature,Object data){
        return data;
    }

    public Object visit(BehavioralFeature behavioralFeature,Object data){
        return data;
    }

    public Object visit(Method method,Object data){
        return data;
    }

    public Object visit(StructuralFeature structuralFeature,Object data){
        return data;
    }

    public Object visit(Attribute attribute,Object data){
        return data;
    }

    public Object visit(Multiplicity multiplicity,Object data){
        return data;
    }

    public Object visit(MultiplicityRange multiplicityRange,Object data){
        return data;
    }

    /**
     * Gets CompletionActionImpl instances. Returning data keeps any accumulated value intact for a
     * caller chaining visits.
     */
    public Object visit(CompletionAction completionAction,Object data){
        return data;
    }

    /**
     * Returns data without calling visit(Action). A subclass that needs shared handling for every
     * action must override each action overload or forward to visit(Action) itself.
     */
    public Object visit(CallAction action,Object data){
        return data;
    }

    public Object visit(SendAction action,Object data){
        return data;
    }

    public Object visit(ActionExpression expression,Object data){
        return data;
    }

    public Object visit(UninterpretedAction action,Object data){
        return data;
    }

    /**
     * Gets CreateActionImpl instances, whose name is set to "<constructor>" and whose
     * instantiation classifier is read through getInstantiation.
     */
    public Object visit(CreateAction action,Object data){
        return data;
    }
}
