package com.ixnovia.repository.rscript;

/**
 * The continue statement; the label is ignored.
 */
public class ASTContinueStatement extends SimpleNode {
    public ASTContinueStatement(int id) {
        super(id);
    }

    public ASTContinueStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        // Caught by the enclosing loop, which goes on to its condition; the label is not checked.
        throw new Continue();
    }
}
