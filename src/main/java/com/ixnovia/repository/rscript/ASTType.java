/*
 * Represents a declared type together with its array dimension. interpret pushes the dimension,
 * then lets the type child push its own value; ASTVariableDeclarator relies on this order when it
 * reads the type on top and the dimension just below. getTypeTemplate instead builds a fresh
 * instance: an array object when the dimension is above zero, otherwise an object from the factory
 * registered for the class name.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;

public class ASTType extends SimpleNode {
    public ASTType(int id) {
        super(id);
    }

    public ASTType(JavaParser p, int id) {
        super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    int arrayDimension;

    public void interpret() throws InterpreterException {
        Interpreter.getInterpreter().getStack().push(new Integer(arrayDimension));
        jjtGetChild(0).interpret();

    }

    public Object getTypeTemplate() throws MarshallingException, InterpreterException {
        Object typeClass;
        if (jjtGetChild(0) instanceof ASTPrimitiveType)
            typeClass = ((ASTPrimitiveType) jjtGetChild(0)).clazz;
        else {
            ASTName typeName = (ASTName) jjtGetChild(0);
            // Only single-part names are looked up, and only in the interpreter's internal class
            // table.
            if (typeName.names.size() != 1)
                throw new UnsupportedOperationException("Classes other than internal script object classes are not supported yet.");
            typeClass = Interpreter.internalClasses().get(typeName.names.get(0));
            if(typeClass == null) throw new IllegalArgumentException("Unknown class "+typeName.names.get(0));
        }

        if (arrayDimension > 0){
            return MarshallingUtils.newArrayObject((Class)typeClass, arrayDimension);
        }
        ObjectFactory fact = ObjectFactoryMap.getInstance().newFactory(((Class)typeClass).getName());
        return fact.newObject();
    }
}
