package com.ixnovia.repository.rscript;

/**
 * The return statement; leaves the activity with the value, if any.
 */
public class ASTReturnStatement extends SimpleNode {
    public ASTReturnStatement(int id) {
        super(id);
    }

    public ASTReturnStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        // A bare return carries Java null, not a script null object, to whoever catches Return.
        Object returned = null;
        if (jjtGetNumChildren() > 0) {
            jjtGetChild(0).interpret();
            // The value is popped so it does not stay on the stack after unwinding.
            returned = Interpreter.getInterpreter().getStack().pop();
        }
        throw new Return(returned);
    }
}
