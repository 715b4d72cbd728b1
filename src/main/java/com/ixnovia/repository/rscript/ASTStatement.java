/*
 * Statement node with no behaviour of its own; SimpleNode.interpret runs its children in order.
 */
package com.ixnovia.repository.rscript;

/**
 * A statement.
 */
public class ASTStatement extends SimpleNode {
    public ASTStatement(int id) {
        super(id);
    }

    public ASTStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
