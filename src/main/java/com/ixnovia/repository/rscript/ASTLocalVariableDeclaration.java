package com.ixnovia.repository.rscript;

import java.util.Stack;

/**
 * Declaration of local variables of one type.
 */
public class ASTLocalVariableDeclaration extends SimpleNode {
    public ASTLocalVariableDeclaration(int id) {
        super(id);
    }

    public ASTLocalVariableDeclaration(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * The type (child 0) pushes its dimension and class, which the declarators
     * only peek at; both are popped at the end.
     */
    public void interpret() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        super.interpret();
        // Declarators must leave the stack as they found it, or these two pops would remove the
        // wrong values.
        stack.pop();
        stack.pop();
    }
}
