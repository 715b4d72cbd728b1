/*
 * Evaluates a chain of operands combined with OperationMatrix.and on the interpreter stack,
 * pushing one result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTAndExpression extends SimpleNode {
    public ASTAndExpression(int id) {
        super(id);
    }

    public ASTAndExpression(JavaParser p, int id) {
        super(p, id);
    }


    /** Accept the visitor. **/
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Interpret script.
     */
    @Override
    public void interpret() throws InterpreterException {
        try {
            int childNum = jjtGetNumChildren();
            jjtGetChild(0).interpret();
            // With one child, its value stays on the stack untouched.
            if (childNum == 1) {
                return;
            }

            Stack stack = Interpreter.getInterpreter().getStack();
            Object last = stack.pop();

            for (int i = 1; i < childNum; i++) {
                jjtGetChild(i).interpret();
                // Each operand is popped right after its child runs, folding left to right: a, b,
                // c gives and(and(a, b), c).
                last = OperationMatrix.and(last, stack.pop());
            }

            stack.push(last);
        } catch (RScriptException e) {
            // Operation errors are rethrown as an InterpreterException tied to this node.
            throw new InterpreterException(this, e);
        }
    }
}
