/*
 * Represents one declared parameter, made of a type child and a name child. Interpreting it binds
 * the next value on the shared stack to a new variable and checks array dimensions.
 * signatureMatches tests whether a call argument fits the declared type, and getArgumentTemplate
 * builds a template of the type annotated with the parameter name.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Variable;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.marshalling.objects.impl.VariableImpl;
import com.ixnovia.marshalling.proxy.ProxyUtils;

import java.util.Stack;

public class ASTFormalParameter extends SimpleNode {

	public ASTFormalParameter(int id) {
		super(id);
	}

	public ASTFormalParameter(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	
	/**
	 * Compares an argument with the type template from the first child, after unwrapping an
	 * ObjectRef. Any exception thrown during the check counts as no match.
	 */
	public boolean signatureMatches(Object arg) {
		ASTType type = (ASTType) jjtGetChild(0);
		
		try {
			Object templ = type.getTypeTemplate();
			
			if (arg instanceof ObjectRef) {
				arg = ((ObjectRef) arg).getObject();
			}
			
			return ProxyUtils.isAssignableFrom(templ.getClass(), arg);
		} catch (Exception e) {
			return false;
		}
	}

	// expected nodes: ASTType ASTVariableDeclaratorId
	@Override
	public void interpret() throws InterpreterException {

		try {

			Stack stack = Interpreter.getInterpreter().getStack();

			ASTType typeNonTerm = (ASTType) jjtGetChild(0);
			typeNonTerm.interpret();
			ASTVariableDeclaratorId id = (ASTVariableDeclaratorId) jjtGetChild(1);
			// A name already bound in the scope is rejected rather than overwritten.
			if (Interpreter.getInterpreter().get(id.name) != null) {
				throw new InterpreterException(this, "Symbol '" + id.name
						+ "' is already defined in the scope.");
			}

			// get type name - now we have class
			Object typeClass = stack.pop();

			// The type child left its class on top with the array dimension beneath it. A wrapped
			// Java class is unwrapped to its implementing Class.
			if (typeClass instanceof JavaClassWrapperImpl) {
				typeClass = ((JavaClassWrapperImpl) typeClass)
						.getImplementingClass();
			}

			// array dimension of the type
			int typeDim = (Integer) stack.pop();

			// total dimension: type dimension + id dimension
			// (depends on how id is described in declaration:
			// type x[] or type[] x)
			int variableDim = typeDim + id.dim;

			// we have now the initializing expression
			if (stack.isEmpty()) {
				// Below the type values, the caller must have left one argument value for this
				// parameter; an empty stack means there are fewer arguments than parameters.
				throw new InterpreterException("Bad number of arguments.");
			}
			
			Object initValue = stack.pop();
			if (initValue instanceof ObjectRef) {
				initValue = ((ObjectRef) initValue).getObject();
			}

			Variable var;

			// Example: int[] x[] gives 1 + 1 = 2, so the value must be an ArrayObject of dimension
			// 2. A scalar variable takes the unwrapped value as it is.
			if (variableDim == 0) {
				var = new VariableImpl((Class) typeClass, id.name, initValue);
			} else {
				if (!(initValue instanceof ArrayObject)) {
					throw new InterpreterException(this,
							"Array variable cannot be initialized by scalar value.");
				}

				ArrayObject ao = (ArrayObject) initValue;
				if (ao.getDimension() != variableDim) {
					throw new InterpreterException(this,
							"Array dimension of variable does not match the initialization value.");
				}

				var = new VariableImpl((Class) typeClass, variableDim, id.name,
						ao);
			}

			Interpreter.getInterpreter().updateReference(var);

		} catch (RScriptException e) {
			throw new InterpreterException(this, e);
		}
	}
	
	public Marshalled getArgumentTemplate() throws MarshallingException, InterpreterException {
		
		ASTType type = (ASTType) jjtGetChild(0);
		ASTVariableDeclaratorId argName = (ASTVariableDeclaratorId) jjtGetChild(1);
		
		Object arg = type.getTypeTemplate();
	
		arg = AnnotatedObjectFactory.annotate(arg, MarshallingUtils.newStringObject(argName.name));

		return (Marshalled) arg;
	}

}
