/*
 * Evaluates a primary expression: a prefix child yields the starting value, then each later suffix
 * child, in order, transforms the value on top of the shared interpreter stack by member lookup,
 * array indexing or a call. The prefix node's type code decides whether the start value is popped
 * from the stack or taken from the interpreter's current this object. processSymbol drives the
 * suffix chain, and processArguments collects call arguments by measuring how far the stack grew.
 * The final value is left on the stack.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

public class ASTPrimaryExpression extends SimpleNode {
    public ASTPrimaryExpression(int id) {
        super(id);
    }

    public ASTPrimaryExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        ASTPrimaryPrefix prefix = (ASTPrimaryPrefix) jjtGetChild(0);
        prefix.interpret();
        // Codes 1 and 3 to 5 pop what the prefix pushed, and code 2 uses getThis() without
        // popping. Any other code leaves the stack as the prefix left it and skips every suffix.
        switch (prefix.type) {
            case 1:
                Object symbol = stack.pop();
                processSymbol(symbol);
                break;
            case 2:
                processSymbol(Interpreter.getInterpreter().getThis());
                break;
            case 3:
            case 4:
            case 5:
                symbol = stack.pop();
                processSymbol(symbol);
                break;
            default:
                break;
        }
    }

    private void processSymbol(Object symbol) throws InterpreterException {
        try {
            Stack stack = Interpreter.getInterpreter().getStack();
            // The start value is pushed so each loop pass can pop the current value and push its
            // replacement, keeping one working value on the stack between suffixes.
            stack.push(symbol);
            for (int i = 1, numChildren = jjtGetNumChildren(); i < numChildren; i++) {
                Object obj = stack.pop();
                ASTPrimarySuffix suffix = (ASTPrimarySuffix) jjtGetChild(i);
                // Only a name register has members; anything else is a script error.
                if (suffix.type == 2) { //Member access
                    if (!(obj instanceof NameRegister)) {
                        throw new InterpreterException(this, "Primary expression: object '" + obj + "' does not have members.");
                    }   else {
                        Object member = ((NameRegister)obj).get(suffix.member);
                        if(member == null) throw new InterpreterException("No member " + suffix.member + " found in the register " + obj.toString());
                        obj = member;
                    }
                    stack.push(obj);
                } 
                else if (suffix.type == 1) { //Array index
                    // An ObjectRef is unwrapped so that a reference to an array can be indexed
                    // like the array itself.
                    if (obj instanceof ObjectRef)
                        obj = ((ObjectRef) obj).getObject();

                    if (!(obj instanceof ArrayObject))
                        throw new InterpreterException(this, "Primary expression: object '" + obj + "' is not an array.");

                    // The index expression runs only after the array value has been popped, so its
                    // result is the top entry that is read next.
                    suffix.jjtGetChild(0).interpret();

                    Object index = stack.pop();
                    Object element = ((ArrayObject) obj).query(index);
                    stack.push(element);
                } 
                else { //Method call
                    // A suffix type other than 1 or 2 must be 3, a call that carries an
                    // ASTArguments child.
                    if (suffix.type != 3)
                        throw new InterpreterException(this, "Primary expression: arguments missing.");
                    if (!(obj instanceof Callable))
                        throw new InterpreterException(this, "Primary expression: cannot call the object '" + obj + "'");

                    Object result = ((Callable) obj).call(processArguments((ASTArguments) suffix.jjtGetChild(0)));
                    stack.push(result);
                }
            }
        }
        catch(NameRegisterException e) {
            throw new InterpreterException(this, e);
        }
        catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }

    private Object[] processArguments(ASTArguments astArgs) throws InterpreterException {
        Stack stack = Interpreter.getInterpreter().getStack();
        int origSize = stack.size();
        astArgs.interpret();
        // Arguments are counted by stack growth: a stack that grows from 5 to 7 gives argSize 2.
        // Popping into the array from the last slot down restores source order, so args[0] is the
        // first argument.
        int argSize = stack.size() - origSize;
        Object[] args = new Object[argSize];
        for(int i = argSize - 1; i >=0; i--) {
            args[i] = stack.pop();
        }
        return args;
    }
}
