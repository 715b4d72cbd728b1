/*
 * Path syntax node that stores no data and only dispatches to the visitor.
 */
package com.ixnovia.repository.commander.lineParser;

public class ASTPath extends SimpleNode {
    public ASTPath(int id) {
        super(id);
    }

    public ASTPath(CommandLineParser p, int id) {
        super(p, id);
    }


    public Object jjtAccept(CommandLineParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
