/*
 * Declares one visit overload per model element type, each taking the element and a
 * caller-supplied data object and returning a result. Java chooses among these overloads by the
 * static type of the argument at the call site, so an element held only as an Element reference
 * reaches visit(Element) even when it is a State. Element.accept, Namespace.acceptChildren and
 * Model.acceptAllElements each take a visitor and a data object in the same shape.
 */
package com.ixnovia.model;

public interface ModelVisitor {
    /**
     * Catch-all overload, chosen when the argument's static type is only Element.
     */
    public Object visit(Element e, Object data);
    public Object visit(ModelElement e, Object data);
    public Object visit(Model e, Object data);
    public Object visit(Comment e, Object data);
    public Object visit(Event e, Object data);
    public Object visit(SignalEvent e, Object data);
    public Object visit(Namespace e, Object data);
    public Object visit(Package e, Object data);
    public Object visit(CallEvent e, Object data);
    public Object visit(Operation e, Object data);
    public Object visit(Parameter e, Object data);
    public Object visit(Classifier e, Object data);
    public Object visit(Signal e, Object data);
    public Object visit(StateMachine e, Object data);
    public Object visit(Pseudostate e, Object data);
    public Object visit(State e, Object data);
    public Object visit(SynchState e, Object data);
    public Object visit(CompositeState e, Object data);
    public Object visit(SimpleState e, Object data);
    public Object visit(Transition e, Object data);
    public Object visit(Guard e, Object data);
    public Object visit(Expression e, Object data);
    public Object visit(ActionExpression e, Object data);
    public Object visit(BooleanExpression e, Object data);
    public Object visit(ObjectSetExpression e, Object data);
    public Object visit(Action e, Object data);
    public Object visit(CallAction e, Object data);
    public Object visit(CreateAction e, Object data);
    public Object visit(SendAction e, Object data);
    public Object visit(UninterpretedAction e, Object data);
    public Object visit(Argument e, Object data);
    public Object visit(FinalState e, Object data);
    public Object visit(Feature e, Object data);
    public Object visit(BehavioralFeature e, Object data);
    public Object visit(Method e, Object data);
    public Object visit(StructuralFeature e, Object data);
    public Object visit(Attribute e, Object data);
    public Object visit(Multiplicity e, Object data);
    public Object visit(MultiplicityRange e, Object data);
    /**
     * Adding a method here forces every implementing visitor to add it as well.
     */
    public Object visit(CompletionAction e, Object data);

}
