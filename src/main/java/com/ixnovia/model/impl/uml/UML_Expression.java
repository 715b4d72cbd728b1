/*
 * Expression element whose language and body are set from outside. Its evaluate runs the body
 * through the rscript interpreter against a name register and returns the object the script
 * produced. A new Interpreter is created on each call.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Expression;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.InterpreterException;
import com.ixnovia.repository.rscript.ParseException;

import java.io.IOException;
import java.util.logging.Logger;

public class UML_Expression extends UML_Element implements Expression {
	private static final Logger log = Logger.getLogger(UML_Expression.class.getName());

	public UML_Expression(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	/**
	 * @element.tag
	 */
	public String language;

	/** full text
	 * @element.tag direct = "text"
	 */
	public String body = "";

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getBody() {
		return body;
	}
	
	/**
	 * Evaluates the body as rscript; returns null for other languages
	 * and on any interpreter error.
	 */
	public Object evaluate(NameRegister context) {
		try {
			// A null or empty language, or "rscript" in any case, runs the body. For example,
			// "RScript" runs while "java" returns null at once.
			if (null != language && !"".equals(language) && !"rscript".equalsIgnoreCase(language)) {
				return null;
			}
			Interpreter interpreter = new Interpreter(body);
			interpreter.interpret(context);
			return interpreter.getReturnedObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		} catch (InterpreterException e) {
			log.warning(e.getMessage() );
			return null;
		}
	}
}
