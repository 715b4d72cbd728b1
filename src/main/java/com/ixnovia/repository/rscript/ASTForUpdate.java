package com.ixnovia.repository.rscript;

/**
 * Update part of a for loop.
 */
public class ASTForUpdate extends SimpleNode {
    /**
     * Relies on SimpleNode.interpret; the update expressions run left to right.
     */
    public ASTForUpdate(int id) {
        super(id);
    }

    public ASTForUpdate(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
