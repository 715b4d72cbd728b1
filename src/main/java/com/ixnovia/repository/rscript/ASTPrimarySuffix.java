package com.ixnovia.repository.rscript;

/**
 * A suffix of a primary expression: [index], .member or (arguments).
 */
public class ASTPrimarySuffix extends SimpleNode {
    public ASTPrimarySuffix(int id) {
        super(id);
    }

    public ASTPrimarySuffix(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /** 1 index, 2 member, 3 call. */
    int type;
    /**
     * Name after the dot, meaningful when type is 2 (member).
     */
    String member;
}
