package com.ixnovia.repository.rscript;

/**
 * A primitive type; pushes the marshalling interface standing for it (int gives IntegerObject).
 */
public class ASTPrimitiveType extends SimpleNode {
    public ASTPrimitiveType(int id) {
        super(id);
    }

    public ASTPrimitiveType(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    Class clazz;

    public void interpret() throws InterpreterException {
        // Pushes the Class object itself, which ASTInstanceOfExpression accepts as the type to
        // test against.
        Interpreter.getInterpreter().getStack().push(clazz);
    }
}
