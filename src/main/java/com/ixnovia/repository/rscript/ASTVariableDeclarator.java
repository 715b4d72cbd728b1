/*
 * Declares one variable, using a type and dimension that an enclosing type node left on the shared
 * interpreter stack and that this code reads without removing. It refuses a name already defined
 * in the scope, evaluates an optional initializer, checks the scalar or array shape, and builds a
 * VariableImpl. Exported variables go to the current repository session, and all others are
 * registered with the interpreter.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.Variable;
import com.ixnovia.marshalling.objects.impl.ArrayObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.marshalling.objects.impl.VariableImpl;
import com.ixnovia.repository.RepositoryController;

import java.io.InputStream;
import java.util.Stack;

public class ASTVariableDeclarator extends SimpleNode {
    public ASTVariableDeclarator(int id) {
        super(id);
    }

    public ASTVariableDeclarator(JavaParser p, int id) {
        super(p, id);
    }

    /**
     * Accept the visitor.
     */
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    boolean exported = false;

    public void interpret() throws InterpreterException {
        ASTVariableDeclaratorId id = (ASTVariableDeclaratorId) jjtGetChild(0);
        if (Interpreter.getInterpreter().get(id.name) != null)
            throw new InterpreterException(this, "Symbol '" + id.name + "' is already defined in the scope.");
        try {
            Stack stack = Interpreter.getInterpreter().getStack();
            // Both values are read without popping: the type value on top and its Integer array
            // dimension one below, in the order ASTType pushes them.
            Object typeClass = stack.peek();
            if (typeClass instanceof JavaClassWrapperImpl)
                typeClass = ((JavaClassWrapperImpl) typeClass).getImplementingClass();
            int typeDim = ((Integer)stack.get(stack.size() - 2)).intValue();
            // Dimensions add up, so a type of dimension 1 with a declarator id of dimension 1
            // gives a 2-dimensional variable.
            int variableDim = typeDim + id.dim;
            Object initValue = null;
            Variable var;
            if (jjtGetNumChildren() > 1) {
                jjtGetChild(1).interpret();
                initValue = stack.pop();
                // An ObjectRef initializer is unwrapped so that the variable holds the referenced
                // object.
                if (initValue instanceof ObjectRef)
                    initValue = ((ObjectRef) initValue).getObject();

                if (variableDim == 0) {
                    var = new VariableImpl((Class) typeClass, id.name, initValue);
                }
                else {
                    // A stream initializer is unmarshalled first, which lets array data come from
                    // a stream.
                    if (initValue instanceof InputStream)
                        initValue = UnmarshallFactory.newInstance().unmarshall((InputStream) initValue);
                    if (!(initValue instanceof ArrayObject))
                        throw new InterpreterException(this, "Array variable cannot be initialized by scalar value.");
                    ArrayObject ao = (ArrayObject) initValue;
                    if (ao.getDimension() != variableDim)
                        throw new InterpreterException(this, "Array dimension of variable does not match the initialization value.");
                    // The initial array is passed to a new ArrayObjectImpl built for the declared
                    // class, not stored as given.
                    var = new VariableImpl((Class) typeClass, variableDim, id.name, new ArrayObjectImpl((Class) typeClass, ao));
                }
            } else {
                if (variableDim == 0)
                    var = new VariableImpl((Class) typeClass, id.name);
                else
                    var = new VariableImpl((Class) typeClass, variableDim, id.name);
            }
            if (exported)
                RepositoryController.getCurrentSession().setVariable(var.getId(), var);
            else
                Interpreter.getInterpreter().updateReference(var);
        }
        catch (Exception e) {
            throw new InterpreterException(this, e);
        }
    }
}
