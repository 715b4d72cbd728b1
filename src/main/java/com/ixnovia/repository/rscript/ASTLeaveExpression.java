package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.util.Log;

/**
 * The leave() built-in: the inverse of enter, it removes the current session from the context group and pushes true.
 */
public class ASTLeaveExpression extends SimpleNode {
    public ASTLeaveExpression(int id) {
        super(id);
    }

    public ASTLeaveExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        try {
            // Leaves the group of the current session; on success the expression's value is true.
            RepositoryController.remove(RepositoryController.getCurrentSession());
            Interpreter.getInterpreter().getStack().push(MarshallingUtils.getTrue());
        } catch (IllegalArgumentException ex) {
            Log.err(ex);
            Interpreter.getInterpreter().getStack().push(MarshallingUtils.newThrowableObject(ex));
        }
    }
}
