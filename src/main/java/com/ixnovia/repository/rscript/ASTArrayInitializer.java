/*
 * Builds an array from a brace initializer. The caller leaves the element class on top of the
 * stack, each child's value is popped in turn, and the finished array is pushed above the class.
 * The first element fixes the dimension and later elements are checked against it, so nested
 * initializers give arrays of higher dimension. With no children no array is built and null is
 * pushed.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.ArrayObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

import java.util.Stack;

public class ASTArrayInitializer extends SimpleNode {
    public ASTArrayInitializer(int id) {
        super(id);
    }

    public ASTArrayInitializer(JavaParser p, int id) {
        super(p, id);
    }


    /** Accept the visitor. **/
    @Override
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Interpret script.
     */
    @Override
    public void interpret() throws InterpreterException {
        try {
            ArrayObject array = null;
            Stack stack = Interpreter.getInterpreter().getStack();

            // the top of stack object is expected to be arrayClass
            Object clazz = stack.peek();
            if (clazz instanceof JavaClassWrapperImpl) {
                clazz = ((JavaClassWrapperImpl) clazz).getImplementingClass();
            }

            int requiredDimension = 1;

            // interpret children
            for (int i = 0; i < jjtGetNumChildren(); i++) {
                jjtGetChild(i).interpret();
                Object element = stack.pop();

                if (i == 0) {
                    // first element decides the type of array
                    requiredDimension = getElementDimension(element);
                    array = new ArrayObjectImpl((Class) clazz, requiredDimension, element);
                } else {
                    // first check whether element is ok with adding to this group
                    checkElement(element, requiredDimension);
                    // The array is rebuilt from the previous array and the new element on each
                    // step.
                    array = new ArrayObjectImpl(array, element);
                }
            }

            stack.push(array);
        } catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }

    private int getElementDimension(Object element) {
        if (!(element instanceof ArrayObject)) {
            return 1;
        }

        return ((ArrayObject) element).getDimension() + 1;
    }

    /**
     * Scalars may join only a dimension-1 array, and arrays join only when they are exactly one
     * dimension lower. For example, in a dimension-3 array each element must have dimension 2.
     */
    private void checkElement(Object element, int requiredDimension) throws InterpreterException {
        if (requiredDimension == 1) {
            if (element instanceof ArrayObject) {
                throw new InterpreterException(this, "Element '" + element + "' is array object and cannot be added into array of scalars.");
            }
        } else {
            if (!(element instanceof ArrayObject)) {
                throw new InterpreterException(this, "Element '" + element + "' is not array object and cannot be added into array of arrays.");
            } else {
                ArrayObject ao = (ArrayObject) element;
                if (ao.getDimension() != requiredDimension - 1) {
                    throw new InterpreterException(this, "Element '" + element + "' is array object but does not have required dimension" + requiredDimension + ".");
                }
            }
        }
    }

}
