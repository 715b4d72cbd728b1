package com.ixnovia.repository.rscript;

/**
 * Arguments of a call; each argument expression pushes one value.
 */
public class ASTArguments extends SimpleNode {
    public ASTArguments(int id) {
        super(id);
    }

    public ASTArguments(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        // processArguments counts the values pushed under this node, so each argument must push
        // exactly one.
        return visitor.visit(this, data);
    }
}
