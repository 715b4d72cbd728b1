/*
 * Root node of a parsed command line: child 0 is the script name and an optional child 1 holds the
 * arguments.
 */
package com.ixnovia.repository.commander.lineParser;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.repository.rscript.InterpreterException;

public class ASTCommandLine extends SimpleNode {
    public ASTCommandLine(int id) {
        super(id);
    }

    public ASTCommandLine(CommandLineParser p, int id) {
        super(p, id);
    }


    public Object jjtAccept(CommandLineParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getPath() {
        return ((ASTScriptName) jjtGetChild(0)).path.trim();
    }

    public Marshalled[] getArguments() throws InterpreterException {
        // With no argument child, the result is an empty array rather than null.
        if (jjtGetNumChildren() == 1) return new Marshalled[0];
        return ((ASTArguments) jjtGetChild(1)).getValues();
    }
}
