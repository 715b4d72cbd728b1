/*
 * Evaluates an additive expression on the interpreter stack. The first operand is evaluated, then
 * each later operand is combined with the running value from left to right, and one result is
 * pushed.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTAdditiveExpression extends SimpleNode {
    public ASTAdditiveExpression(int id) {
        super(id);
    }

    public ASTAdditiveExpression(JavaParser p, int id) {
        super(p, id);
    }


    /** Accept the visitor. **/
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * When true, every operand pair is added; when false, every pair is subtracted, so one node
     * never mixes plus and minus.
     */
    boolean plus = false;

    /**
     * Interpret script.
     */
    @Override
    public void interpret() throws InterpreterException {
        try {
            int childNum = jjtGetNumChildren();
            jjtGetChild(0).interpret();
            // A lone child leaves its own value on the stack as the result.
            if (childNum == 1) {
                return;
            }

            Stack stack = Interpreter.getInterpreter().getStack();
            Object last = stack.pop();

            for (int i = 1; i < childNum; i++) {
                jjtGetChild(i).interpret();
                if (plus) {
                    // The fold goes left to right: for children a, b, c with plus false, last
                    // becomes (a - b) - c.
                    last = OperationMatrix.plus(last, stack.pop());
                } else {
                    last = OperationMatrix.minus(last, stack.pop());
                }
            }

            stack.push(last);
        } catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
