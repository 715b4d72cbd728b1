/*
 * Evaluates an allocation expression through the interpreter stack. The first child pushes a
 * class, and arguments are gathered from an ASTArguments last child. The node then pushes a new
 * object or a new reference, or it hands off to ASTArrayDimsAndInits. Objects and references come
 * from the factory that ObjectFactoryMap returns for the class name. A JavaClassWrapperImpl on the
 * stack is unwrapped to its implementing class first.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.ObjectReference;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

import java.util.Stack;

public class ASTAllocationExpression extends SimpleNode {
    public ASTAllocationExpression(int id) {
        super(id);
    }

    public ASTAllocationExpression(JavaParser p, int id) {
        super(p, id);
    }


    /** Accept the visitor. **/
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * When true, the node pushes an ObjectReference from the factory instead of constructing an
     * object. The arguments are still evaluated, but they are not passed on.
     */
    boolean reference = false;

    /**
     * Interpret script.
     */
    @Override
    public void interpret() throws InterpreterException {
        try {
            Stack stack = Interpreter.getInterpreter().getStack();

            // 1. get the class
            jjtGetChild(0).interpret();

            // 2. process arguments
            Object[] args = processArguments();

            // 3. process array dim & init, or just init
            Node child2 = null;
            if (jjtGetNumChildren() > 1) {
                child2 = jjtGetChild(1);
            }

            // now create object
            if (reference == false) {
                // The array node pops the argument array first and then the class, so args must be
                // pushed above the class that the first child left.
                if (child2 instanceof ASTArrayDimsAndInits) {
                    // push the args (they are processed later)
                    stack.push(args);

                    // raise array dims & inits
                    child2.interpret();
                } else {
                    // With no array part, the class that the first child left on the stack is
                    // popped and instantiated.
                    Object clazz = Interpreter.getInterpreter().getStack().pop();

                    if (clazz instanceof JavaClassWrapperImpl) {
                        clazz = ((JavaClassWrapperImpl) clazz).getImplementingClass();
                    }

                    if (clazz instanceof Class) {
                        // create object depending on locality & mobility and push to
                        // stack
                        ObjectFactory fact = ObjectFactoryMap.getInstance().newFactory(((Class) clazz).getName());
                        // The class name both selects the factory and names the object it builds
                        // from the gathered arguments.
                        stack.push(fact.newObject(((Class) clazz).getName(), args));
                    } else {
                        throw new InterpreterException(this, "Allocation requires the class name specified. Object '" + clazz + "' is not a Class instance.");
                    }
                }
            } else {
                // create reference and push to stack
                Object clazz = Interpreter.getInterpreter().getStack().pop();

                if (clazz instanceof JavaClassWrapperImpl) {
                    clazz = ((JavaClassWrapperImpl) clazz).getImplementingClass();
                }

                if (clazz instanceof Class) {
                    ObjectFactory fact = ObjectFactoryMap.getInstance().newFactory(((Class) clazz).getName());
                    ObjectReference ref = fact.newReference();
                    stack.push(ref);
                } else {
                    throw new InterpreterException(this, "Allocation requires the class name specified. Object '" + clazz + "' is not a Class instance.");
                }
            }
        } catch (MarshallingException e) {
            throw new InterpreterException(this, e);
        }
    }

    @Override
    Object[] processArguments() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();

        // Arguments, when present, are the last child. Otherwise an empty array is returned and
        // nothing more is evaluated.
        Node argsNonterm = jjtGetChild(jjtGetNumChildren() - 1);
        if (!(argsNonterm instanceof ASTArguments)) {
            return new Object[0];
        }

        int origSize = stack.size();
        argsNonterm.interpret();
        // The argument count is the stack growth during evaluation. For example, three arguments
        // grow the stack by three, and filling from index 2 down to 0 restores source order.
        int argSize = stack.size() - origSize;
        Object[] args = new Object[argSize];
        for (int i = argSize - 1; i >= 0; i--) {
            args[i] = stack.pop();
        }

        return args;
    }
}
