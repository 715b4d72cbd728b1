package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;

/**
 * The conditional operator c ? a : b; with one child the value passes through.
 */
public class ASTConditionalExpression extends SimpleNode {
    public ASTConditionalExpression(int id) {
        super(id);
    }

    public ASTConditionalExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        jjtGetChild(0).interpret();
        // With a single child this is just the operand, whose value stays on the stack.
        if (jjtGetNumChildren() == 1) {
            return;
        }
        try {
            // The condition is popped so only the chosen branch's value remains; a reference is
            // resolved first, since FALSE is compared with the object.
            Object cond = Interpreter.getInterpreter().getStack().pop();
            if (cond instanceof ObjectRef) {
                cond = ((ObjectRef) cond).getObject();
            }
            // Only an exact false selects the second branch, as in the loops.
            if (cond.equals(BooleanObjectImpl.FALSE)) {
                jjtGetChild(2).interpret();
            } else {
                jjtGetChild(1).interpret();
            }
        } catch (RScriptException e) {
            // A failing reference lookup is reported at this node's position.
            throw new InterpreterException(this, e);
        }
    }
}
