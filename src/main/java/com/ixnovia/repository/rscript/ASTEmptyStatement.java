/*
 * Empty statement node; it inherits SimpleNode.interpret, which runs any children in order, so it
 * pushes nothing itself.
 */
package com.ixnovia.repository.rscript;

/**
 * The empty statement.
 */
public class ASTEmptyStatement extends SimpleNode {
    public ASTEmptyStatement(int id) {
        super(id);
    }

    public ASTEmptyStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
