package com.ixnovia.repository.rscript;

/**
 * Name of a declared variable or parameter, with the number of "[]" written after it.
 */
public class ASTVariableDeclaratorId extends SimpleNode {
    public ASTVariableDeclaratorId(int id) {
        super(id);
    }

    public ASTVariableDeclaratorId(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    String name;
    /**
     * Count of "[]" after the name: "int a[][]" gives 2.
     */
    int dim;
}
