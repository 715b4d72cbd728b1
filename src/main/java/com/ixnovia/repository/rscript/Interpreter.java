/*
 * Parses script source into an ASTCompilationUnit and runs it, while also serving as the
 * NameRegister that scripts resolve names through: innermost symbol map first, then the context
 * register or the current repository document, then session variables. Each run pushes this
 * interpreter onto a per-thread stack, so getInterpreter finds the innermost running one, and a
 * nested interpreter without its own writer borrows the writer of the one below it. interpretBody
 * opens a scope, preloads built-in names, runs a body, and unwinds both stacks in a finally block.
 * callActivity swaps in fresh operand and symbol stacks, pushes the arguments, runs the activity
 * body and pops its result.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.JavaClassWrapper;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.Symbol;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.util.io.NativeToAscii;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/** 
 * Interpreter (executor) of scripts. 
 */
public class Interpreter implements NameRegister {

	/**
	 * Per-thread stacks of running interpreters, innermost on top; interpretBody removes a
	 * thread's entry when its stack empties, so a thread with no run in progress has no entry.
	 */
	private static Map/*<Thread,Stack(Interpreter)>*/ threadInterpreters = Collections.synchronizedMap(new HashMap());	
	
	private ASTCompilationUnit unit;
	/**
	 * Scope maps with the innermost on top; index 0 is the outermost table, which preloadSymbols
	 * and registerClass write to.
	 */
	private Stack symTablesStack = new Stack();
	/**
	 * Operand stack; callActivity fills it with arguments, and getReturnedObject takes the result
	 * from its top.
	 */
	private Stack stack = new Stack();
	
	private List packages = new ArrayList();
	/**
	 * Set by every interpretBody call, so it is null only before the first run.
	 */
	private Writer writer;
	
	/**
	 * Null makes getThis fall back to the current repository document.
	 */
	private NameRegister contextRegister;
	
	public void pushSymbolsStack() {
		symTablesStack.push(new HashMap());
	}
	
	public void popSymbolsStack() {
		symTablesStack.pop();
	}
	
	private Stack getSymbolsStack() {
		return symTablesStack;
	}
	
	public Stack getStack() {
		return stack;
	}
	
	public RepositoryHandler getRepositoryHandler() {
		return RepositoryController.getCurrentSession();
	}
	
	/**
	 * Without a context, every call builds a new DocumentObject wrapper, so get and update, which
	 * each call this twice, build two wrappers per lookup.
	 */
	public NameRegister getThis() {
		if(contextRegister != null)
			return contextRegister;
		return MarshallingUtils.newDocumentObject(RepositoryController.getCurrentDocument());
	}
	
	/**
	 * Stacks in the map are never empty, because interpretBody removes them once they empty, so
	 * peek returns the innermost running interpreter.
	 */
	public static Interpreter getInterpreter() {
		Stack stack = (Stack)threadInterpreters.get(Thread.currentThread());
		if(stack == null)
			throw new IllegalStateException("No interpreter associated with current thread.");
		return (Interpreter)stack.peek();
	}
	
	/**
	 * Stack.search gives a 1-based distance from the top, equal to the size for the bottom entry.
	 * For the stack [A, B, C] with C on top, B gets 2, so prevIndex is 3 - 2 - 1 = 0 and B caches
	 * A's writer. The bottom interpreter gets the shared discarding writer, which is not cached.
	 */
	public Writer getWriter() {
		if(writer == null) {
			Stack interpretersStack = (Stack)threadInterpreters.get(Thread.currentThread());
			int distanceFromTop = interpretersStack.search(this);
			if(distanceFromTop < 0) throw new IllegalStateException("Interpreters stack corrupted.");
			if(distanceFromTop == interpretersStack.size()) {
				//Bottom of the stack (original interpreter)
				return dummy;
			} else {
				int prevIndex = (interpretersStack.size()-distanceFromTop)-1;
				writer = ((Interpreter)interpretersStack.get(prevIndex)).getWriter();			
			}		
		}
		return writer;		
	}
	
	public Symbol updateReference(Symbol symbol) {
		update(symbol.getId(), symbol);
		return symbol;
	}
			
	public List getImportPackages() {
		return packages;
	}
	
	/**
	 * A name bound to null in a scope counts as absent, and lookup continues outward; if x is in
	 * scope 0 and scope 2, the value in scope 2 wins. Errors from the context register are
	 * swallowed, so lookup can still reach the session variables.
	 */
	public Object get(String name) {		

		int size = symTablesStack.size();
		Object value = null;
		for (int i = size-1; i >= 0; --i) {
			Map symMap = (Map)symTablesStack.get(i);
			value = symMap.get(name);
			if (value != null)
				return value;
		}
		try {
			if(getThis().has(name)) {
				return getThis().get(name);
			} 
		} catch(NameRegisterException e) {
		
		}		
		
		//Fall back to session variables
		return RepositoryController.getCurrentSession().getVariable(name);
	}
	
	/**
	 * Rebinds the name in the innermost scope that already holds it. Failing that, it rebinds in
	 * the context register when the register knows the name, unwrapping an ObjectRef first.
	 * Otherwise the new binding goes into the top scope, so session variables are never written
	 * here.
	 */
	public void update(String name, Object value) {
		int size = symTablesStack.size();
		for (int i = size-1; i >= 0; --i) {
			Map symMap = (Map)symTablesStack.get(i);
			Object oldval = symMap.get(name);
			if (oldval != null) {
				symMap.put(name, value);
				return;
			}
		}
		
		// Checked exceptions from the register become RuntimeException because update declares
		// none.
		try {
			if(getThis().has(name)) {
				if(value instanceof ObjectRef)
					value = ((ObjectRef)value).getObject();		
				getThis().update(name, value);				
				return;
			}
		} catch(NameRegisterException e) {
			throw new RuntimeException(e);
		} catch(RScriptException e) {
			throw new RuntimeException(e);
		}
				
		((Map)symTablesStack.peek()).put(name, value);
	}
	
	/**
	 * Spans all three lookup tiers, and a name bound to null reads as absent.
	 */
	public boolean has(String name) {
		return (get(name) != null);
	}

	/**
	 * String.getBytes uses the platform default charset, so how non-ASCII source reads depends on
	 * that charset.
	 */
	public Interpreter(String source) throws IOException, ParseException {
		this(new ByteArrayInputStream(source.getBytes()));
	}
	
	public Interpreter(InputStream is) throws ParseException, IOException {		
		unit = new JavaParser(prepareStream(is)).CompilationUnit();
	}

	/**
	 * Buffers the whole stream in memory; the parser then reads only the escaped copy.
	 */
	private static InputStream prepareStream(InputStream is) {
		// converts non-ASCII characters to unicode escape sequences for the parser.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		NativeToAscii.convert(is, bos, false);
		return new ByteArrayInputStream(bos.toByteArray());		
	}

	/**
	 * Parsing happens once per document: the parsed unit is kept as a transient annotation under a
	 * fixed key and reused by later interpreters, and a parse failure leaves no annotation behind.
	 */
	public Interpreter(RepositoryDocument script) throws ParseException, IOException {
		
		ASTCompilationUnit compiledModule = (ASTCompilationUnit) script.getAnnotation("com.ixnovia.repository.rscript.compiledActivity");
		if(compiledModule != null)
			unit = compiledModule;					
		else {		
			unit = new JavaParser(prepareStream(script.getInputStream())).CompilationUnit();
			script.setTransientAnnotation("com.ixnovia.repository.rscript.compiledActivity", unit);
		}		
		
	}

	/**
	 * Interprets the programme code, ignoring all outputs.
	 * 
	 * @throws InterpreterException
	 */
	public void interpret() throws InterpreterException {
		interpret(new DummyWriter());
	}

	/**
	 * Interprets the programme code.
	 * 
	 * @param output output the script writes to.
	 * @throws InterpreterException
	 */
	public void interpret(OutputStream output) throws InterpreterException {
		// The writer is flushed but not closed, leaving the caller's stream open; if the run
		// fails, the flush is skipped.
		Writer w = new OutputStreamWriter(output);
		interpret(w);
		try {
			w.flush();
		} catch(IOException e) {
			throw new InterpreterException(e);
		}
	}
	
	/**
	 * Interprets the programme code.
	 * 
	 * @param writer writer the script writes to.
	 * @throws InterpreterException
	 */
	public void interpret(Writer writer) throws InterpreterException {
		// Clears any context left by an earlier run, so getThis reads the current document.
		contextRegister = null;
		interpretBody(writer, unit.getDefaultBody());
	}
	
	/**
	 * Interprets the programme code, ignoring all outputs.	 
	 * @param context name register used to resolve undefined variables
	 */	
	public void interpret(NameRegister context) throws InterpreterException {
		interpret(new DummyWriter(), context);
	}
	
	/**
	 * Interprets the programme code.	 
	 * @param output output the script writes to.
	 * @param context name register used to resolve undefined variables
	 */	
	public void interpret(OutputStream output, NameRegister context) throws InterpreterException {
		Writer w = new OutputStreamWriter(output);
		interpret(w, context);
		try {
			w.flush();
		} catch(IOException e) {
			throw new InterpreterException(e);
		}
	}
		
	/**
	 * Interprets the programme code.	 
	 * @param writer writer the script writes to.
	 * @param context name register used to resolve undefined variables
	 */	
	public void interpret(Writer writer, NameRegister context) throws InterpreterException {
		// beforeInterpreted runs before the context is installed, and afterInterpreted runs in
		// finally even when the script fails; the context stays installed after the run.
		if(context instanceof InterpreterContext)
			((InterpreterContext)context).beforeInterpreted(this);
		try {
			contextRegister = context;
			interpretBody(writer, unit.getDefaultBody());
		} finally {
			if(context instanceof InterpreterContext)
				((InterpreterContext)context).afterInterpreted(this);
		}
	}
	
	
	/**
	 * Order matters here. The interpreter must be on the thread stack before the body runs so that
	 * getInterpreter and getWriter see it, and the scope must exist before preloadSymbols writes
	 * to index 0. Failures other than InterpreterException, unchecked ones included, are wrapped.
	 */
	private void interpretBody(Writer writer, SimpleNode body) throws InterpreterException {
		this.writer = writer;
		Stack stackOfInterpreters = (Stack)threadInterpreters.get(Thread.currentThread());
		if(stackOfInterpreters == null) {
			stackOfInterpreters = new Stack();
			threadInterpreters.put(Thread.currentThread(), stackOfInterpreters);
		}
		try{
			stackOfInterpreters.push(this);
		
			pushSymbolsStack();
			preloadSymbols();		
		
			unit.interpret(body);
		
		} catch(InterpreterException e) {
			throw e;
		} catch(Exception e) {
			throw new InterpreterException(e);
		} finally {
			// Unwinds in the reverse order of the pushes and drops the thread's map entry once no
			// interpreter remains on it.
			popSymbolsStack();			
			stackOfInterpreters.pop();
			if(stackOfInterpreters.isEmpty())
				threadInterpreters.remove(Thread.currentThread());			
		}
	}
	
	/**
	 * With args [d, s], where d is a DataObject holding [a, b], the fresh operand stack becomes
	 * [a, b, s]. Both original stacks are restored in finally after the result has been popped, so
	 * the caller's scopes and operands are untouched even on failure. The same interpreter is
	 * pushed onto the thread stack again for the call.
	 */
	public Object callActivity(ASTActivity activity, Object[] args) throws InterpreterException {
		Stack origStack = stack;
		Stack origSymTablesStack = symTablesStack;
		stack = new Stack();
		symTablesStack = new Stack();

		for(int i=0; i<args.length; i++) {
			Object arg = args[i];
			pushArguments(arg);
		}			
				
		try {
			interpretBody(writer, activity);
			
			return getReturnedObject();
		} finally {
			stack = origStack;
			symTablesStack = origSymTablesStack;
		}
	}
	
	/**
	 * Keyed by the fully qualified name of the implementing class and stored in the outermost
	 * scope, so it is visible at any depth unless shadowed. The symbol stack must hold at least
	 * one map, as it does during a run.
	 */
	public void registerClass(JavaClassWrapper clazz) {
		Map symTab = (Map)getSymbolsStack().get(0);
		symTab.put(clazz.getImplementingClass().getName(), clazz);
	}
	
	public void registerClass(String name, JavaClassWrapper clazz) {
		Map symTab = (Map)getSymbolsStack().get(0);
		symTab.put(name, clazz);		
	}
	
	public void registerImportPackage(String pack) {
		packages.add(pack);
	}
	
	/**
	 * Returns a new map on each call, so callers may change it; the values are Class objects, not
	 * wrappers.
	 */
	public static Map internalClasses() {
		Map map = new HashMap();		
		map.put("String", StringObject.class);
		map.put("Data", DataObject.class);
		map.put("Document", DocumentObject.class);
		map.put("Folder", FolderObject.class);
		return map;
	}
	
	/**
	 * Later puts overwrite earlier ones: an activity named like a built-in class replaces that
	 * class, and "date" is written last, so it always names the DateService. A new DateService
	 * with the default locale is created for each run.
	 */
	private void preloadSymbols() {
		Map symTab = (Map)getSymbolsStack().get(0);		
		
		for(Iterator iter = internalClasses().entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			symTab.put(entry.getKey(), entry.getValue());
		}
		
		ActivityCall[] calls = unit.getActivityCalls();
		for(int i=0; i<calls.length; i++) {
			ActivityCall call = calls[i];
			symTab.put(call.getId(), call);
		}			
		
		Object dateService = new JavaClassWrapperImpl(new DateService());
		symTab.put("date", dateService);
			
	}
	
	/**
	 * A DataObject is spread into its elements, pushed in array order so that the last element
	 * ends on top. Any other value, null included, is pushed as a single entry.
	 */
	public void pushArguments(Object args) {
		if (args instanceof DataObject) {
			// pushing data object is treated here in a special way
			DataObject dobj = (DataObject) args;
			Object[] data = dobj.getData();
			for(int i=0; i<data.length; i++) {
				Object o = data[i];				
				getStack().push(o);												
			}
		} else {
			getStack().push(args);	
		}		
	}
	
	/**
	 * An empty operand stack yields the marshalling null object rather than null.
	 */
	public Marshalled getReturnedObject() {
		if(getStack().isEmpty())
			return MarshallingUtils.getNullObject();
		else
			return (Marshalled)getStack().pop();
	}
	
	/**
	 * Afterwards no scope exists, so update's fallback and registerClass fail until a run pushes a
	 * new scope.
	 */
	public void reset() {
		getStack().removeAllElements();
		getSymbolsStack().removeAllElements();
	}
	
	public boolean requiresInput() {
		return unit.requiresInput();
	}
	
	public boolean producesOutput() {
		return unit.producesOutput();
	}

	public Marshalled getArgumentsTemplate() 
		throws InterpreterException, MarshallingException {
		return unit.getArgumentsTemplate();
	}
	
    /**
     * Shared discarding writer that getWriter hands to the bottom interpreter.
     */
    DummyWriter dummy = new DummyWriter();
    
    /**
     * Accepts and drops every write, flush and close.
     */
    class DummyWriter extends Writer {
  

        protected DummyWriter() {
        }

        protected DummyWriter(Object lock) {
            lock = null;
        }

        public void write(int c) throws IOException {
        }

        public void write(char[] cbuf) throws IOException {
        }

        public void write(String str) throws IOException {
        }

        public void write(String str, int off, int len) throws IOException {
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
        }

        public void flush() throws IOException {
        }

        public void close() throws IOException {
        }

    }
    
    /**
     * Exposed to scripts under the name "date"; each format uses the MEDIUM style of the given
     * locale, so the accepted text varies by locale.
     */
    public static class DateService {
    	private final DateFormat dateFormat;
    	private final DateFormat timeFormat;
    	private final DateFormat dateTimeFormat;
    	
    	public DateService() {
    		this(Locale.getDefault());
    	}
    	
    	public DateService(Locale locale) {    		
    		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    		timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    		dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
    	}
    	
    	public Date today() {
    		return new Date();
    	}
    	
    	/**
    	 * Fully qualified because this package has its own ParseException, which the constructors
    	 * use.
    	 */
    	public Date date(String dateS) throws java.text.ParseException {
    		return dateFormat.parse(dateS);
    	}
    	
    	public Date time(String dateS) throws java.text.ParseException {
    		return timeFormat.parse(dateS);
    	}

    	public Date  datetime(String dateS) throws java.text.ParseException {
    		return dateTimeFormat.parse(dateS);
    	}    	
    }

}
