/*
 * Runs a while loop: the condition (child 0) is tested through ASTIfStatement.isTrue before each
 * pass of the body (child 1), so a condition that is false at first runs the body zero times.
 */
package com.ixnovia.repository.rscript;

/**
 * The while loop.
 */
public class ASTWhileStatement extends SimpleNode {
    public ASTWhileStatement(int id) {
        super(id);
    }

    public ASTWhileStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        while (ASTIfStatement.isTrue(jjtGetChild(0))) {
            try {
                jjtGetChild(1).interpret();
            } catch (Break b) {
                // Break ends only this loop; Continue goes on to the next condition test.
                break;
            } catch (Continue c) {
                // go on with the next iteration
            }
        }
    }
}
