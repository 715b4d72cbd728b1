/*
 * Argument-list node that converts its children into marshalled values, one per child, in child
 * order.
 */
package com.ixnovia.repository.commander.lineParser;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.repository.rscript.InterpreterException;

public class ASTArguments extends SimpleNode {
    public ASTArguments(int id) {
        super(id);
    }

    public ASTArguments(CommandLineParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(CommandLineParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public Marshalled[] getValues() throws InterpreterException {
        int size = jjtGetNumChildren();
        Marshalled[] values = new Marshalled[size];
        for (int i = 0; i < size; i++) {
            // Each child must be an ASTArgument; one failing argument aborts the whole array.
            values[i] = ((ASTArgument) jjtGetChild(i)).getValue();
        }
        return values;
    }
}
