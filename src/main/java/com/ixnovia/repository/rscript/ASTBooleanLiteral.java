/*
 * Interpreting a boolean literal pushes the object LiteralFactory.newBoolean builds from the text
 * of the value field onto the interpreter stack.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.LiteralFactory;

/**
 * The literal true or false.
 */
public class ASTBooleanLiteral extends SimpleNode {
    public ASTBooleanLiteral(int id) {
        super(id);
    }

    public ASTBooleanLiteral(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    boolean value;

    public void interpret() throws InterpreterException {
        // String.valueOf turns the field into "true" or "false", and that text is what
        // LiteralFactory parses.
        Interpreter.getInterpreter().getStack().push(LiteralFactory.newBoolean(String.valueOf(value)));
    }
}
