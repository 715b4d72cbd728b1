/*
 * Interprets relational comparisons over one or more operands on the shared interpreter stack,
 * folding them left to right with the OperationMatrix function chosen by oper. With a single
 * child, the operand's value is left untouched as the result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTRelationalExpression extends SimpleNode {
    public ASTRelationalExpression(int id) {
        super(id);
    }

    public ASTRelationalExpression(JavaParser p, int id) {
        super(p, id);
    }

    /**
     * These are the codes stored in oper; a node's single oper applies to every comparison step.
     */
    public static final short LESS = 1;
    public static final short GREATER = 2;
    public static final short LESSOREQUALS = 3;
    public static final short GREATEROREQUALS = 4;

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
            // Each step compares the running result with the next operand, so children a, b and c
            // give compare(compare(a, b), c), with the previous result as the left argument.
            for(int i = 1; i < childNum; i++) {
                jjtGetChild(i).interpret();

                switch (oper) {
                    case LESS:
                        last = OperationMatrix.less(last, stack.pop());
                        break;
                    case GREATER:
                        last = OperationMatrix.greater(last, stack.pop());
                        break;
                    case LESSOREQUALS:
                        last = OperationMatrix.lessOrEqual(last, stack.pop());
                        break;
                    case GREATEROREQUALS:
                        last = OperationMatrix.greaterOrEqual(last, stack.pop());
                        break;
                    default:
                        assert false;
                }

            }
            // Only the folded result is pushed back; every operand has been popped by this point.
            stack.push(last);
        }
        catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
