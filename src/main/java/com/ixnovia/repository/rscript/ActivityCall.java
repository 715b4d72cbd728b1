/*
 * Groups the overloaded variants of one named activity under a single callable symbol. call tries
 * the variants in the order they were added and runs, through the interpreter, the first whose
 * signature accepts the arguments. If no variant matches, or the interpreter fails, the caller
 * receives an RScriptException.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Symbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityCall implements Callable, Symbol {
    private List variants = new ArrayList();
    private String name;

    public ActivityCall(String name) {
        this.name = name;
    }

    public void addVariant(ASTActivity act) {
        variants.add(act);
    }

    public Object call(Object[] args) throws RScriptException {
        try {
            for (Iterator i = variants.iterator(); i.hasNext();) {
                ASTActivity act = (ASTActivity) i.next();
                if (act.signatureMatches(args)) {
                    return Interpreter.getInterpreter().callActivity(act, args);
                }
            }
            throw new RScriptException("Signature does not matches.");
        }
        catch (InterpreterException e) {
            throw new RScriptException(e);
        }
    }

    /**
     * The symbol id is the activity name given at construction.
     */
    public String getId() {
        return name;
    }
}
