package com.ixnovia.repository.rscript;

/**
 * Initial value of a variable: an expression or an array initializer; pushes the value.
 */
public class ASTVariableInitializer extends SimpleNode {
    /**
     * Relies on SimpleNode.interpret; the expression or array initializer child pushes the value.
     */
    public ASTVariableInitializer(int id) {
        super(id);
    }

    public ASTVariableInitializer(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
