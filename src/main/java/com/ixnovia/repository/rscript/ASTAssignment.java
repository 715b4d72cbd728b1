package com.ixnovia.repository.rscript;

/**
 * An assignment, lhs AssignmentOperator rhs; pushes the assigned reference.
 */
public class ASTAssignment extends SimpleNode {
    public ASTAssignment(int id) {
        super(id);
    }

    public ASTAssignment(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Pushes the left-hand side and the value, then lets the operator (child 1)
     * assign.
     */
    public void interpret() throws InterpreterException {
        // The target is pushed first and the value (child 2) on top, so the operator finds the
        // value above the target.
        jjtGetChild(0).interpret();
        jjtGetChild(2).interpret();
        jjtGetChild(1).interpret();
    }
}
