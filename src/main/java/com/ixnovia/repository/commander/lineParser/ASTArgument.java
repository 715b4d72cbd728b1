/*
 * Command-line argument node that yields its value in one of two ways. Normally it is the trimmed
 * argument text as a string object. When generateScript is set, the text is evaluated as an
 * expression by the script interpreter.
 */
package com.ixnovia.repository.commander.lineParser;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.InterpreterException;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ASTArgument extends SimpleNode {
    public ASTArgument(int id) {
        super(id);
    }

    public ASTArgument(CommandLineParser p, int id) {
        super(p, id);
    }


    public Object jjtAccept(CommandLineParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    String argument = "";
    /**
     * When false, getValue skips the interpreter, and the text is never trimmed before it enters
     * the script.
     */
    boolean generateScript = false;

    public Marshalled getValue() throws InterpreterException {
        if (!generateScript) return MarshallingUtils.newStringObject(argument.trim());
        // wrap the argument expression into a function so the interpreter evaluates it
        String script = "Data x() { return ";
        // For the argument 1+2, the script becomes "Data x() { return 1+2;}".
        script += argument;
        script += ";}";

        Interpreter interpreter = null;
        try {
            interpreter = new Interpreter(new ByteArrayInputStream(script.getBytes()));
        } catch (IOException e) {
            Log.err(e);
            // Checked I/O and parse failures are rethrown unchecked, keeping only the message; an
            // InterpreterException from interpret propagates unchanged.
            throw new IllegalStateException(e.getMessage());
        } catch (com.ixnovia.repository.rscript.ParseException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        }
        interpreter.interpret();
        return interpreter.getReturnedObject();
    }
}
