/*
 * Evaluates value instanceof Type: the operand is interpreted and a reference is resolved to its
 * object, then the type node pushes a dimension and a class, with the class on top. An array type
 * is checked only by the array's dimension. Other types go through ProxyUtils.isAssignableFrom.
 * The result is pushed as a marshalled boolean.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import java.util.Stack;

/**
 * The instanceof test; with one child the value passes through.
 */
public class ASTInstanceOfExpression extends SimpleNode {
    public ASTInstanceOfExpression(int id) {
        super(id);
    }

    public ASTInstanceOfExpression(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Pushes whether the value is an instance of the type (child 1); an array
     * type also needs an array of that dimension.
     */
    public void interpret() throws InterpreterException {
        jjtGetChild(0).interpret();
        // With one child there is no instanceof test, and the operand's value stays on the stack
        // as the result.
        if (jjtGetNumChildren() == 1) {
            return;
        }
        Stack stack = Interpreter.getInterpreter().getStack();
        // The operand is popped before the type is interpreted, because the type pushes its own
        // two values on top of it.
        Object value = stack.pop();
        try {
            if (value instanceof ObjectRef) {
                value = ((ObjectRef) value).getObject();
            }
        } catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
        jjtGetChild(1).interpret();
        Object clazz = stack.pop();
        if (clazz instanceof JavaClassWrapperImpl) {
            clazz = ((JavaClassWrapperImpl) clazz).getImplementingClass();
        }
        // The type pushed its dimension below its class, so the dimension comes off second.
        int dim = ((Integer) stack.pop()).intValue();
        if (!(clazz instanceof Class)) {
            throw new InterpreterException(this, "Object '" + clazz + "' is not a Class instance.");
        }
        boolean result;
        if (dim > 0) {
            // The element class is not compared, so any two-dimensional array matches any
            // two-dimensional array type.
            result = value instanceof ArrayObject && ((ArrayObject) value).getDimension() == dim;
        } else {
            // A null value is never an instance.
            result = value != null && ProxyUtils.isAssignableFrom((Class) clazz, value);
        }
        stack.push(MarshallingUtils.getBooleanObject(result));
    }
}
