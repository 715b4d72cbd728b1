package com.ixnovia.repository.rscript;

/**
 * A labeled statement; the label is ignored.
 */
public class ASTLabeledStatement extends SimpleNode {
    /**
     * No interpret override: the statement runs as if unlabeled, since break and continue ignore
     * labels.
     */
    public ASTLabeledStatement(int id) {
        super(id);
    }

    public ASTLabeledStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
