/*
 * Runs an expression only for its effects, such as an assignment or a call, and drops whatever it
 * pushed.
 */
package com.ixnovia.repository.rscript;

import java.util.Stack;

/**
 * An expression used as a statement; its value is dropped.
 */
public class ASTStatementExpression extends SimpleNode {
    public ASTStatementExpression(int id) {
        super(id);
    }

    public ASTStatementExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        // The stack height is saved before the child runs and restored after, so an assignment
        // that pushes its reference leaves nothing behind.
        int size = stack.size();
        jjtGetChild(0).interpret();
        stack.setSize(size);
    }
}
