/*
 * Handles unary minus: the operand (child 0) is interpreted, and when minus is set its value on
 * the stack is replaced by OperationMatrix.minus of it; otherwise the value passes through
 * unchanged, which is also how unary plus behaves.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;
import java.util.Stack;

/**
 * Unary plus and minus; other unary forms are its only child, which passes through.
 */
public class ASTUnaryExpression extends SimpleNode {
    public ASTUnaryExpression(int id) {
        super(id);
    }

    public ASTUnaryExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Defaults to false, so a node whose flag is never set only passes its child's value through.
     */
    boolean minus = false;

    public void interpret() throws InterpreterException {
        jjtGetChild(0).interpret();
        if (minus) {
            try {
                Stack stack = Interpreter.getInterpreter().getStack();
                stack.push(OperationMatrix.minus(stack.pop()));
            } catch (RScriptException e) {
                // A failure in the negation is reported at this node's position.
                throw new InterpreterException(this, e);
            }
        }
    }
}
