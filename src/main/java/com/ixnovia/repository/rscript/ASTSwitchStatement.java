/*
 * Runs a switch statement with the selector value kept on the shared interpreter stack while each
 * ASTSwitchLabel child pushes a Boolean match result. After the first match, every later non-label
 * child runs, falling through further labels, until a Break ends the loop. The final pop removes
 * the selector.
 */
package com.ixnovia.repository.rscript;

import java.util.Stack;

public class ASTSwitchStatement extends SimpleNode {
    public ASTSwitchStatement(int id) {
        super(id);
    }

    public ASTSwitchStatement(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        boolean switched = false;
        jjtGetChild(0).interpret();//PUT EXPRESSION ON STACK
        for(int i = 1; i < jjtGetNumChildren(); i++) {
            Node child = jjtGetChild(i);
            if(!switched) {
                if(child instanceof ASTSwitchLabel) {
                    child.interpret();
                    // Only Boolean.TRUE counts as a match; any other popped value keeps the search
                    // going.
                    if(stack.pop().equals(Boolean.TRUE)) switched = true;
                }
            }
            else {
                if(!(child instanceof ASTSwitchLabel)) {
                    try {
                        child.interpret();
                    }
                    catch(Break b) {
                        break;
                    }
                }
            }
        }
        stack.pop();
    }
}
