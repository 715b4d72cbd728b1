/*
 * Interprets a prefix increment: the single operand is evaluated onto the shared interpreter
 * stack, then popped and replaced there by the value its Incrementable increment returns. When
 * that result is a Symbol, it is also passed to the interpreter's updateReference so the named
 * variable holds the new value. Script errors from the increment are rethrown as
 * InterpreterException tied to this node.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Symbol;

import java.util.Stack;

public class ASTPreIncrementExpression extends SimpleNode {
    public ASTPreIncrementExpression(int id) {
        super(id);
    }

    public ASTPreIncrementExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        try {
            jjtGetChild(0).interpret();//Push operand (Symbol to stack)
            Stack stack = Interpreter.getInterpreter().getStack();
            
            Object res = stack.pop();
            if(!(res instanceof Incrementable)) {
                throw new InterpreterException(this, "'"+res.toString()+"' value is not incrementable.");
            }
            Object incremented = ((Incrementable)res).increment();
            stack.push(incremented);
            // Only Symbol results are written back through updateReference; any other incremented
            // value exists only on the stack as the expression's value.
            if(incremented instanceof Symbol) {
                Interpreter.getInterpreter().updateReference((Symbol)incremented);
            }
        }
        catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
