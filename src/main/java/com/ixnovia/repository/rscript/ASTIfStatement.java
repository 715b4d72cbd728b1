/*
 * Runs if and if-else statements; isTrue is also used by the while and do loops, so all three test
 * their conditions the same way.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;

/**
 * The if statement.
 */
public class ASTIfStatement extends SimpleNode {
    public ASTIfStatement(int id) {
        super(id);
    }

    public ASTIfStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        // Child 0 is the condition and child 1 the then branch; a third child, when present, is
        // the else branch.
        if (isTrue(jjtGetChild(0))) {
            jjtGetChild(1).interpret();
        } else if (jjtGetNumChildren() > 2) {
            jjtGetChild(2).interpret();
        }
    }

    /**
     * Interprets the condition node; only an exact false counts as false.
     */
    static boolean isTrue(Node cond) throws InterpreterException {
        try {
            cond.interpret();
            // The condition's value is popped, so the stack is left as it was before the test.
            Object result = Interpreter.getInterpreter().getStack().pop();
            if (result instanceof ObjectRef) {
                // A reference is resolved to its object first, so a variable holding false still
                // counts as false.
                result = ((ObjectRef) result).getObject();
            }
            return !result.equals(BooleanObjectImpl.FALSE);
        } catch (RScriptException e) {
            // A failure while resolving the reference is reported at the condition node's
            // position, not the if statement's.
            throw new InterpreterException(cond, e);
        }
    }
}
