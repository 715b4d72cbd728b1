/*
 * Evaluates a script && chain left to right on the interpreter stack and leaves one result value
 * on it.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTConditionalAndExpression extends SimpleNode {
    public ASTConditionalAndExpression(int id) {
      super(id);
    }

    public ASTConditionalAndExpression(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        try {
            int childNum = jjtGetNumChildren();
            Node child = jjtGetChild(0);
            child.interpret();
            // A single operand is not a conjunction, so its value stays on the stack as the
            // result.
            if (childNum == 1) {
                return;
            }
            Stack stack = Interpreter.getInterpreter().getStack();
            Object last = stack.pop();
            // stops evaluating operands once the result is no longer true
            for (int i = 1;
                i < childNum && MarshallingUtils.getTrue().equals(last);
                i++) {
                child = jjtGetChild(i);
                child.interpret();
                // last holds the running result, and the value of the operand just interpreted is
                // popped off the top. For example, in a && b && c with a true and b false, b's
                // value is folded in, the loop condition then fails and c is never interpreted.
                last = OperationMatrix.conditionalAnd(last, stack.pop());
            }
            // The final result replaces the popped values, so the stack ends exactly one entry
            // higher, as in the single-operand case.
            stack.push(last);
        } catch (RScriptException ex) {
            throw new InterpreterException(this, ex);
        }
    }
}
