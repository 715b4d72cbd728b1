/*
 * List of statement expressions with no behaviour of its own; SimpleNode.interpret runs each child
 * in order, left to right.
 */
package com.ixnovia.repository.rscript;

/**
 * Comma separated statement expressions.
 */
public class ASTStatementExpressionList extends SimpleNode {
    public ASTStatementExpressionList(int id) {
        super(id);
    }

    public ASTStatementExpressionList(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
