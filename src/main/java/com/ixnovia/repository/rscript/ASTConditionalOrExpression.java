/*
 * Evaluates a script || chain left to right on the interpreter stack and leaves one result value
 * on it.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTConditionalOrExpression extends SimpleNode {
    public ASTConditionalOrExpression(int id) {
      super(id);
    }

    public ASTConditionalOrExpression(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    /**
     * Like the AND node, evaluation short-circuits; no further operand is evaluated once a true value
     * appears.
     */
    public void interpret() throws InterpreterException {
        try {
            int childNum = jjtGetNumChildren();
            Node child = jjtGetChild(0);
            child.interpret();
            // With one operand, the value already on the stack is the result.
            if (childNum == 1) {
                return;
            }
            Stack stack = Interpreter.getInterpreter().getStack();
            Object last = stack.pop();
            for (int i = 1; i < childNum; i++) {
                // This is checked before each further operand, so in a || b || c with a true,
                // neither b nor c is interpreted.
                if (MarshallingUtils.getTrue().equals(last)) {
                    break;
                }
                child = jjtGetChild(i);
                child.interpret();
                // The value the operand just pushed is popped and folded into last, so once the
                // final result is pushed below, the stack is one entry higher than before the
                // chain.
                last = OperationMatrix.conditionalOr(last, stack.pop());
            }
            stack.push(last);
        } catch (RScriptException ex) {
            throw new InterpreterException(this, ex);
        }
    }
}
