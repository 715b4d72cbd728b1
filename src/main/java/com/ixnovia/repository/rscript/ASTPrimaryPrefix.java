package com.ixnovia.repository.rscript;

/**
 * First part of a primary expression; type tells ASTPrimaryExpression what it pushed.
 */
public class ASTPrimaryPrefix extends SimpleNode {
    /**
     * Has no interpret of its own; the enclosing primary expression reads type to decide.
     */
    public ASTPrimaryPrefix(int id) {
        super(id);
    }

    public ASTPrimaryPrefix(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /** 1 name, 2 this, 3 literal or bracketed expression, 4 allocation, 5 built-in. */
    int type;
}
