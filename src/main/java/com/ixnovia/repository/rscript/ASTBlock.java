package com.ixnovia.repository.rscript;

/**
 * A block; its local variables live in a scope of their own.
 */
public class ASTBlock extends SimpleNode {
    public ASTBlock(int id) {
        super(id);
    }

    public ASTBlock(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        Interpreter.getInterpreter().pushSymbolsStack();
        // The finally pops the scope even when break, continue, return or an error leaves the
        // block early.
        try {
            super.interpret();
        } finally {
            Interpreter.getInterpreter().popSymbolsStack();
        }
    }
}
