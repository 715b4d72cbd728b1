/*
 * Runs a do-while loop: the body (child 0) always runs once before the condition (child 1) is
 * first tested through ASTIfStatement.isTrue.
 */
package com.ixnovia.repository.rscript;

/**
 * The do-while loop.
 */
public class ASTDoStatement extends SimpleNode {
    public ASTDoStatement(int id) {
        super(id);
    }

    public ASTDoStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        do {
            try {
                jjtGetChild(0).interpret();
            } catch (Break b) {
                // Break leaves the loop without testing the condition again.
                break;
            } catch (Continue c) {
                // go on with the condition
            }
        } while (ASTIfStatement.isTrue(jjtGetChild(1)));
    }
}
