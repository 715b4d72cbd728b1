package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import java.util.Stack;

/**
 * A case or default label of a switch; pushes Boolean.TRUE when it matches the switch value.
 */
public class ASTSwitchLabel extends SimpleNode {
    public ASTSwitchLabel(int id) {
        super(id);
    }

    public ASTSwitchLabel(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Compares the switch value, left on the stack by ASTSwitchStatement, with
     * the case value; default (no child) always matches.
     */
    public void interpret() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        if (jjtGetNumChildren() == 0) {
            // Default matches without touching the switch value, which stays on the stack.
            stack.push(Boolean.TRUE);
            return;
        }
        try {
            // peek, not pop: the switch value must stay for the labels that follow.
            Object value = stack.peek();
            jjtGetChild(0).interpret();
            Object caseValue = stack.pop();
            // Any equality result other than FALSE counts as a match, as in if and the loops.
            boolean matches = !OperationMatrix.equality(value, caseValue).equals(BooleanObjectImpl.FALSE);
            // Pushes a Java Boolean, not a script boolean, for the switch statement to read.
            stack.push(matches ? Boolean.TRUE : Boolean.FALSE);
        } catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
