package com.ixnovia.repository.rscript;

/**
 * The break statement; the label is ignored.
 */
public class ASTBreakStatement extends SimpleNode {
    public ASTBreakStatement(int id) {
        super(id);
    }

    public ASTBreakStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        // Unwinds as an exception up to the nearest node catching Break, such as a loop; no label
        // is checked.
        throw new Break();
    }
}
