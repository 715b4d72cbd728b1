package com.ixnovia.repository.rscript;

/**
 * A comma separated list of names.
 */
public class ASTNameList extends SimpleNode {
    /**
     * Relies on SimpleNode.interpret, which runs the names in order.
     */
    public ASTNameList(int id) {
        super(id);
    }

    public ASTNameList(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
