/*
 * Interprets chained shift operations: each child operand is evaluated onto the shared interpreter
 * stack, and the operands are folded left to right through the OperationMatrix shift selected by
 * oper. A single child passes its value through unchanged. Script errors are rethrown as
 * InterpreterException for this node.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTShiftExpression extends SimpleNode {
    public ASTShiftExpression(int id) {
        super(id);
    }

    public ASTShiftExpression(JavaParser p, int id) {
        super(p, id);
    }

    /**
     * These are the values for oper; the one code set on the node is used for every operand in the
     * chain.
     */
    public static final short LEFTSHIFT = 1;
    public static final short RIGHTSHIFT = 2;
    public static final short RIGHTUNSIGNEDSHIFT = 3;

    short oper;
    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        try {
            int childNum = jjtGetNumChildren();
            jjtGetChild(0).interpret(); //Put left operant on stack
            if(childNum == 1) return;
            Stack stack = Interpreter.getInterpreter().getStack();
            Object last = stack.pop();
            for(int i = 1; i < childNum; i++) {
                jjtGetChild(i).interpret();

                switch (oper) {
                    case LEFTSHIFT:
                        // The accumulated value is the left argument and the newly popped operand
                        // the right one, so children a, b and c give leftShift(leftShift(a, b),
                        // c).
                        last = OperationMatrix.leftShift(last, stack.pop());
                        break;
                    case RIGHTSHIFT:
                        last = OperationMatrix.rightShift(last, stack.pop());
                        break;
                    case RIGHTUNSIGNEDSHIFT:
                        last = OperationMatrix.rightUnsignedShift(last, stack.pop());
                        break;
                    default:
                        assert false;
                }

            }
            stack.push(last);
        }
        catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
