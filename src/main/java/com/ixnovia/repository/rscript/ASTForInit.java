package com.ixnovia.repository.rscript;

/**
 * Initialisation part of a for loop.
 */
public class ASTForInit extends SimpleNode {
    /**
     * Relies on SimpleNode.interpret, which runs the children in source order.
     */
    public ASTForInit(int id) {
        super(id);
    }

    public ASTForInit(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
