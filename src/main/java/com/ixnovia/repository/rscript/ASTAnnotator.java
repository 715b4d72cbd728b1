/*
 * Attaches an annotation to a value or reads one back, using the interpreter stack for operands
 * and result. Operand values are unwrapped from ObjectRef, so the annotation applies to the
 * underlying object rather than its reference.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.NullObjectImpl;
import com.ixnovia.metadata.Annotated;

import java.util.Stack;

public class ASTAnnotator extends SimpleNode {


    public ASTAnnotator(int id) {
        super(id);
    }


    public ASTAnnotator(JavaParser p, int id) {
        super(p, id);
    }


    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }


    /**
     * Interpret script. With two children the first is annotated with the second;
     * with one child its annotation (or null) is pushed.
     */
    @Override
    public void interpret() throws InterpreterException {
        try {
            Stack stack = Interpreter.getInterpreter().getStack();
            // Any child count other than two takes the read form, which uses only the first child.
            if (jjtGetNumChildren() == 2) {
                jjtGetChild(0).interpret();
                Object annotated = stack.pop();
                if (annotated instanceof ObjectRef) {
                    annotated = ((ObjectRef) annotated).getObject();
                }

                jjtGetChild(1).interpret();
                Object annotation = stack.pop();
                if (annotation instanceof ObjectRef) {
                    annotation = ((ObjectRef) annotation).getObject();
                }

                // The pushed result is whatever annotate returns, which may be a different object
                // from the one popped.
                annotated = AnnotatedObjectFactory.annotate(annotated, annotation);
                stack.push(annotated);
            } else {
                jjtGetChild(0).interpret();
                Object obj = stack.pop();
                if (obj instanceof ObjectRef) {
                    obj = ((ObjectRef) obj).getObject();
                }

                // A value that is not Annotated yields NullObjectImpl.NULL rather than a Java
                // null, so the stack always gains exactly one entry in this branch.
                if (obj instanceof Annotated) {
                    stack.push(((Annotated) obj).getAnnotation());
                } else {
                    stack.push(NullObjectImpl.NULL);
                }
            }
        } catch (RScriptException e) {
            // The exception is wrapped without this node as context.
            throw new InterpreterException(e);
        }
    }
}
