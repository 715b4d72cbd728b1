package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ASTName extends SimpleNode {

	public ASTName(int id) {
		super(id);
	}

	public ASTName(JavaParser p, int id) {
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
	 * Dotted name parts in source order, e.g. a.b.c gives three entries.
	 */
	List names = new ArrayList();

	@Override
	public void interpret() throws InterpreterException {
		/*
		 * Parsing schema:
		 * 
		 * if (get root object from the scope) 
		 *     foreach remaining name:
		 *     	   try to find next token in current object
		 *     if (not found) 
		 *         try to consider name list as package and find full class name 
		 *     if (still not found) 
		 *         error
		 * else 
		 *     error
		 */
		try {
			NameRegister reg = Interpreter.getInterpreter();

			String name = "";
			Object symbol = null;

			int i = 0;

			do {
				// Parts are joined until they resolve; an unresolved prefix such as a package
				// keeps growing, e.g. java, then java.util, then java.util.List.
				if ("".equals(name)) {
					name = names.get(i++).toString();
				} else {
					name += "." + names.get(i++);
				}

				symbol = reg.get(name);
				
				if (symbol == null) {
					// A name not in the current register is tried as a class and, if found,
					// registered so later lookups hit directly.
					Class clazz = resolveClass(name);
					if (clazz != null) {
						symbol = new JavaClassWrapperImpl(clazz);	
						Interpreter.getInterpreter().registerClass((JavaClassWrapperImpl) symbol);
					}
				}

				// A resolved symbol that is itself a register becomes the scope for the remaining
				// parts, and the accumulated name restarts.
				if (symbol instanceof NameRegister) {
					reg = (NameRegister) symbol;
					name = "";
				}
			} while (i < names.size());

			// Only the last lookup decides success; the message shows the unresolved part
			// accumulated since the last register.
			if (symbol == null) {
				throw new InterpreterException(this, "Unknown symbol: " + name);
			}

			Interpreter.getInterpreter().getStack().push(symbol);
		} catch (NameRegisterException e) {
			throw new InterpreterException(this, e);
		}
	}
	
	/**
	 * Tries a class declared in the script, then the fully qualified Java name, then each imported
	 * package in order; the first hit wins and null means none matched.
	 */
	private Class resolveClass(String name) {
		// try raw name
		try {
			// if class defined directly in the code
			Class clazz = (Class) Interpreter.getInterpreter().get(name);
			
			if (clazz == null) {
				// try Java classes
				clazz = Class.forName(name);
			}
			return clazz;
		} catch (ClassNotFoundException e) {
			// try all imported packages
			List imports = Interpreter.getInterpreter().getImportPackages();
			
			for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
				String anImport = (String) iterator.next();

				try {
					Class clazz = Class.forName(anImport + "." + name);

					return clazz;
				} catch (ClassNotFoundException e1) {
					// ignore...
				}
			}
		}
		
		return null;
	}

	public String getName() {
		StringBuffer sb = new StringBuffer();

		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			Object o = iterator.next();

			sb.append(o.toString());
			if (iterator.hasNext()) {
				sb.append(".");
			}
		}

		return sb.toString();
	}

}
