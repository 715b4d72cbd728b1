/*
 * Script-name node whose path text ASTCommandLine reads and trims.
 */
package com.ixnovia.repository.commander.lineParser;

public class ASTScriptName extends SimpleNode {
    public ASTScriptName(int id) {
        super(id);
    }

    public ASTScriptName(CommandLineParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(CommandLineParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Null until assigned within the package; getPath trims it.
     */
    String path;
}
