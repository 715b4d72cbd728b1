package com.ixnovia.repository.rscript;

/**
 * An expression; pushes its value.
 */
public class ASTExpression extends SimpleNode {
    /**
     * Relies on SimpleNode.interpret; the value left on the stack comes from its children.
     */
    public ASTExpression(int id) {
        super(id);
    }

    public ASTExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
