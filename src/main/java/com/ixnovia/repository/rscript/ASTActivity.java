package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Variable;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.marshalling.objects.impl.VariableImpl;

import java.util.Stack;

/**
 * An activity declaration: name, return type, formal parameters and body block.
 * Interpreting it runs the body and, on return, pushes the returned value
 * converted to the declared return type.
 */
public class ASTActivity extends SimpleNode {

    /**
     * Used in the error raised when a value is returned from an activity with no return type.
     */
    String name;
    ASTResultType returnType;
    ASTFormalParameters params;
    ASTBlock body;

    public ASTActivity(int id) {
        super(id);
    }

    public ASTActivity(JavaParser p, int id) {
        super(p, id);
    }

    /**
     * Assumes params is set. Unlike requiresInput, there is no null check here.
     */
    public boolean signatureMatches(Object[] args) {
        return params.signatureMatches(args);
    }


    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Interpret script.
     */
    @Override
    public void interpret() throws InterpreterException {
        // Parameters are interpreted before the body, so argument bindings exist when the body
        // runs.
        if (params != null) {
            params.interpret();
        }

        // A return statement leaves the body by throwing Return. An activity that falls off the
        // end of its body pushes nothing.
        try {
            body.interpret();
        } catch (Return r) {
            try {
                processReturn(r.getReturned());
            } catch (RScriptException e) {
                throw new InterpreterException(e);
            }
        }
    }

    private void processReturn(Object returned) throws InterpreterException, RScriptException {
        // A return that carries a value is rejected when the activity declares no type; a bare
        // return only leaves it.
        if (returnType.type == null) {
            if (returned == null)
                return;
            throw new InterpreterException("Activity " + name + " does not return a value.");
        }

        // traverse the return type
        returnType.type.interpret();

        // create variable representing return type
        Stack stack = Interpreter.getInterpreter().getStack();

        // Interpreting the type leaves two entries on the stack. The top one is the class,
        // possibly wrapped; the entry under it is discarded. Both pops must stay so the stack
        // stays balanced.
        Object typeClass = stack.pop();
        if (typeClass instanceof JavaClassWrapperImpl) {
            typeClass = ((JavaClassWrapperImpl) typeClass).getImplementingClass();
        }
        stack.pop();

        // ObjectRef values are unwrapped so the Variable holds the target object itself.
        if (returned instanceof ObjectRef) {
            returned = ((ObjectRef) returned).getObject();
        }

        // The returned value is converted to the declared type through VariableImpl, and only the
        // converted object is pushed.
        Variable var = new VariableImpl((Class) typeClass, name, returned);
        stack.push(var.getObject());
    }

    /**
     * An activity with no formal parameters never requires input.
     */
    public boolean requiresInput() {
        if (params == null) {
            return false;
        }

        return params.requiresInput();
    }

    public boolean producesOutput() {
        return !returnType.isVoid();
    }


    /**
     * An activity with no parameters gives the marshalled null object in place of a template.
     */
    public Marshalled getArgumentsTemplate() throws InterpreterException, MarshallingException {
        if (params == null) {
            return MarshallingUtils.getNullObject();
        }

        return params.getArgumentsTemplate();
    }
}
