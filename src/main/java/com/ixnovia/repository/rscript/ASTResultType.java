package com.ixnovia.repository.rscript;

/**
 * Return type of an activity; type is null for void.
 */
public class ASTResultType extends SimpleNode {
    public ASTResultType(int id) {
        super(id);
    }

    public ASTResultType(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /** The ASTType child, or null for void. */
    Node type;

    /**
     * Void only when type was never set; any type node, even a primitive one, makes it non-void.
     */
    public boolean isVoid() {
        return type == null;
    }
}
