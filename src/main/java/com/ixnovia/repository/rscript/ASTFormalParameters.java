/*
 * Groups a method's formal parameters. It binds call arguments from the shared stack by
 * interpreting each parameter, reports whether any input is needed, matches argument arrays
 * against the parameter types, and builds a combined argument template.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;

public class ASTFormalParameters extends SimpleNode {

	public ASTFormalParameters(int id) {
		super(id);
	}

	public ASTFormalParameters(JavaParser p, int id) {
		super(p, id);
	}

	/**
	 * Accept the visitor. *
	 */
	@Override
	public Object jjtAccept(JavaParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws InterpreterException {
		int numChildren = jjtGetNumChildren();
		// keep the order in the stack
		for (int i = numChildren - 1; i >= 0; --i) {
			// The last parameter runs first, so it takes the topmost value: for f(a, b) with a
			// pushed before b, parameter b pops b and then parameter a pops a.
			Node fp = jjtGetChild(i);
			fp.interpret();
		}
	}
	
	public boolean requiresInput() {
		return jjtGetNumChildren() > 0;
	}
	
	public boolean signatureMatches(Object[] args) {
		if (args.length != jjtGetNumChildren()) {
			return false;
		}
		
		for (int i=0; i<jjtGetNumChildren(); i++) {
			ASTFormalParameter par = (ASTFormalParameter) jjtGetChild(i);
			
			if (!par.signatureMatches(args[i])) {
				return false;
			}
		}
		
		return true;
	}

	public Marshalled getArgumentsTemplate() throws MarshallingException, InterpreterException {
		
		int numChildren = jjtGetNumChildren();
		Marshalled[] args = new Marshalled[numChildren];
		for (int i = numChildren - 1; i >= 0; --i) {
			ASTFormalParameter param = (ASTFormalParameter)	jjtGetChild(i);
			args[i] = param.getArgumentTemplate();
		}
		
		// A single parameter yields its template directly; zero or several are wrapped in a data
		// object, in declaration order.
		return  numChildren == 1 ? args[0] : MarshallingUtils.newDataObject(args);
	}

}
