/*
 * Applies logical or arithmetical negation to one operand: the child's value is pushed on the
 * shared interpreter stack, then replaced by the OperationMatrix result for oper.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTUnaryExpressionNotPlusMinus extends SimpleNode {
    public ASTUnaryExpressionNotPlusMinus(int id) {
        super(id);
    }

    public ASTUnaryExpressionNotPlusMinus(JavaParser p, int id) {
        super(p, id);
    }

    public static final short LOGICALNOT = 1;
    public static final short ARITHMETICALNOT = 2;

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Zero, the default, matches neither code, so the child's value is left on the stack
     * unchanged.
     */
    short oper = 0;

    public void interpret() throws InterpreterException {
        try {
            Stack stack = Interpreter.getInterpreter().getStack();
            jjtGetChild(0).interpret();
            switch (oper) {
                case LOGICALNOT:
                    // Popping and pushing in one step keeps the stack as deep as it was after the
                    // child ran.
                    stack.push(OperationMatrix.logicalNegation(stack.pop()));
                    break;
                case ARITHMETICALNOT:
                    stack.push(OperationMatrix.arithmeticalNegation(stack.pop()));
                    break;
                default:
                    break;
            }
        }
        catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }

    }
}
