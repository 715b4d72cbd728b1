package com.ixnovia.repository.rscript;

/**
 * A statement or a local variable declaration of a block.
 */
public class ASTBlockStatement extends SimpleNode {
    /**
     * Inherits SimpleNode.interpret and opens no scope; its declarations land in the enclosing
     * block's scope.
     */
    public ASTBlockStatement(int id) {
        super(id);
    }

    public ASTBlockStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
