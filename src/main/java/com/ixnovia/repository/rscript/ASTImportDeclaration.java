/*
 * Handles an import. A wildcard import records the package name, so that ASTName can later try it
 * as a prefix when resolving a class. A single-class import loads the class and registers a
 * wrapper for it under its simple name.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.JavaClassWrapper;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

public class ASTImportDeclaration extends SimpleNode {

	public ASTImportDeclaration(int id) {
		super(id);
	}

	public ASTImportDeclaration(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	boolean wildcard;

	@Override
	public void interpret() throws InterpreterException {

		ASTName name = (ASTName) jjtGetChild(0);

		String clsName = name.getName();
		
		if (wildcard) {
			// import package
			Interpreter.getInterpreter().registerImportPackage(clsName);
		} else {
			// import class
			Class clazz = null;
			try {
				clazz = Class.forName(clsName);
				JavaClassWrapper wrapper = new JavaClassWrapperImpl(clazz);

				// For java.util.Date the wrapper is registered as Date; a name without a dot goes
				// through the one-argument registerClass.
				int lastDot = clsName.lastIndexOf('.');
				if (lastDot < 0) {
					Interpreter.getInterpreter().registerClass(wrapper);
				} else {
					Interpreter.getInterpreter().registerClass(
							clsName.substring(lastDot + 1), wrapper);
				}

			} catch (ClassNotFoundException e) {
				throw new InterpreterException(this, e);
			}
		}

	}

}
