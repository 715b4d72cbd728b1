/*
 * Interpreting the null literal pushes the object LiteralFactory.newNull gives onto the
 * interpreter stack; unlike ASTLiteral, it has no token text to read.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.LiteralFactory;

/**
 * The literal null.
 */
public class ASTNullLiteral extends SimpleNode {
    public ASTNullLiteral(int id) {
        super(id);
    }

    public ASTNullLiteral(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        Interpreter.getInterpreter().getStack().push(LiteralFactory.newNull());
    }
}
