package com.ixnovia.repository.rscript;

/**
 * Comma separated argument expressions; each pushes one value.
 */
public class ASTArgumentList extends SimpleNode {
    public ASTArgumentList(int id) {
        super(id);
    }

    /**
     * Only this constructor sets the parser that jjtOpen and jjtClose read source positions from.
     */
    public ASTArgumentList(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
