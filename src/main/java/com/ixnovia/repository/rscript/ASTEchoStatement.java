/*
 * Writes the value of its single child expression to the interpreter's writer and flushes it. A
 * reference is dereferenced first. Input streams are copied as character data, Marshalled values
 * render themselves, and anything else is written as its toString text. Every failure is rethrown
 * as an InterpreterException tied to this node.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.util.io.Streams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class ASTEchoStatement extends SimpleNode {
    public ASTEchoStatement(int id) {
      super(id);
    }

    public ASTEchoStatement(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    public void interpret() throws InterpreterException {
      try {
        // Without exactly one child the statement does nothing and leaves the stack untouched.
        if (jjtGetNumChildren() != 1) {
          return;
        }
        jjtGetChild(0).interpret();
        // The child's value is consumed here, so echo leaves nothing on the stack.
        Object echoed = Interpreter.getInterpreter().getStack().pop();
        if (echoed instanceof ObjectRef) {
          echoed = ((ObjectRef) echoed).getObject();
        }
        Writer writer = Interpreter.getInterpreter().getWriter();
        if (!(echoed instanceof InputStream)) {
          if (echoed instanceof Marshalled)
            ((Marshalled) echoed).render(writer);
          else
            writer.write(echoed.toString());
          writer.flush();
          writer = null;
        } else {
          // The stream is read through an InputStreamReader, which uses the platform default
          // charset.
          Streams.openCopy(
              new InputStreamReader((InputStream) echoed),
              writer);
          writer.flush();
        }
      } catch (Exception ex) {
        throw new InterpreterException(this, ex);
      }
    }
}
