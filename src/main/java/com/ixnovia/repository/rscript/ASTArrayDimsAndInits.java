package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.ArrayObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

import java.util.Stack;

/**
 * Builds an array either from an initializer or from size expressions. It expects the stack to
 * hold the class with the args array on top, as ASTAllocationExpression pushes them.
 */
public class ASTArrayDimsAndInits extends SimpleNode {
    /**
     * Declared number of dimensions. An initializer's dimension must equal it; size children index
     * against it.
     */
    int dim;

    public ASTArrayDimsAndInits(int id) {
        super(id);
    }

    public ASTArrayDimsAndInits(JavaParser p, int id) {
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

            Stack stack = Interpreter.getInterpreter().getStack();

            // 1. get arguments (if present)
            Object[] args = (Object[]) stack.pop();

            // 2. get the class
            Object clazz = stack.pop();

            if (clazz instanceof JavaClassWrapperImpl) {
                clazz = ((JavaClassWrapperImpl) clazz).getImplementingClass();
            }

            if (!(clazz instanceof Class)) {
                throw new InterpreterException(this, "Allocation requires the class name specified. Object '" + clazz + "' is not a Class instance.");
            }

            // 3. now check type of the first child
            Node node = jjtGetChild(0);

            if (node instanceof ASTArrayInitializer) {
                // initializer present. Add class to stack and make initializer.
                // with respect to number of dimensions, initializer makes either
                // a proper array object or it just raise an exception.
                stack.push(clazz);
                // The initializer leaves the class under its result. The second pop removes that
                // class.
                node.interpret();

                ArrayObject ao = (ArrayObject) stack.pop();
                stack.pop();

                // An empty initializer yields no array, so an empty array of the declared
                // dimension is made instead.
                if (ao == null) {
                    ao = new ArrayObjectImpl((Class) clazz, dim);
                }

                // Rejects a mismatch such as new T[][] { 1, 2 }, where dim is 2 but the
                // initializer has dimension 1.
                if (dim != ao.getDimension()) {
                    throw new InterpreterException(this, "Declared array dimension (" + dim + ") does not match dimension of initialization array (" + ao.getDimension() + ")");
                }

                // push prepared object into the stack and return
                stack.push(ao);
            } else {
                ArrayObjectImpl arrayObject = null;

                // iterate over the array size specifications from the last one
                // to the first, wrapping the array built so far into each outer dimension
                for (int i = jjtGetNumChildren() - 1; i >= 0; i--) {
                    jjtGetChild(i).interpret();
                    Object sizeResult = stack.pop();
                    if (!(sizeResult instanceof NumberObject)) {
                        throw new InterpreterException(this, "Array size specification is not a number.");
                    }
                    int size = ((NumberObject) sizeResult).getNumber().intValue();

                    // Only the innermost declared dimension gets new elements from the factory,
                    // made with the constructor args. Outer levels hold clones of the inner array.
                    if (i == dim - 1) {
                        // this is innermost array. always create new objects
                        // from the beginning.
                        arrayObject = new ArrayObjectImpl((Class) clazz, 1);
                        for (int j = 0; j < size; j++) {
                            // create object from factory depending on locality
                            ObjectFactory fact = ObjectFactoryMap.getInstance().newFactory(((Class) clazz).getName());
                            Object element = fact.newObject(((Class) clazz).getName(), args);

                            // add new object to array
                            arrayObject = new ArrayObjectImpl(arrayObject, element);
                        }
                    } else {
                        int subdim = dim - i;
                        // When no inner array has been built yet, as with new T[2][], an empty
                        // array of the next lower dimension is cloned instead.
                        ArrayObjectImpl subArray = arrayObject != null ? arrayObject : new ArrayObjectImpl((Class) clazz, subdim - 1);
                        arrayObject = new ArrayObjectImpl((Class) clazz, subdim);

                        for (int j = 0; j < size; j++) {
                            arrayObject = new ArrayObjectImpl(arrayObject, subArray.clone());
                        }
                    }
                }

                stack.push(arrayObject);
            }
        } catch (MarshallingException e) {
            throw new InterpreterException(this, e);
        } catch (RScriptException e) {
            throw new InterpreterException(this, e);
        }
    }
}
