/*
 * Holds a parsed script: its import declarations and its activity definitions, collected into
 * imports and activities. interpret runs every import in order before the given activity, so
 * imported names are in place when the activity starts. The first activity serves as the default
 * body, and the input, output and argument-template queries delegate to it.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ASTCompilationUnit extends SimpleNode {
    public ASTCompilationUnit(int id) {
      super(id);
    }

    public ASTCompilationUnit(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    public void interpret(SimpleNode act) throws InterpreterException {
      for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
        ASTImportDeclaration imp = (ASTImportDeclaration) iterator.next();
        imp.interpret();
      }

      act.interpret();
    }

    public SimpleNode getDefaultBody() {
      // Throws IndexOutOfBoundsException when no activity was collected. The input and output
      // queries below also need this first entry to be an ASTActivity.
      return (SimpleNode) activities.get(0);
    }

    List imports    = new ArrayList();
    List activities = new ArrayList();

    /**
     * Cache for getActivityCalls. It is filled on the first call and returned unchanged
     * afterwards, so activities added later are not reflected.
     */
    ActivityCall[] calls = null;

    public ActivityCall[] getActivityCalls() {
      if (calls != null)
        return calls;

      Map actCalls = new HashMap();
      for (int i = 0; i < activities.size(); i++) {
        Object o = activities.get(i);
        if (o instanceof ASTActivity) {
          ASTActivity act = (ASTActivity) o;
          // Activities sharing a name become variants of one ActivityCall. For example, two
          // activities named run and one named init give two calls, and run has two variants.
          if (actCalls.containsKey(act.name)) {
            ActivityCall actCall = (ActivityCall) actCalls.get(act.name);
            actCall.addVariant(act);
          } else {
            ActivityCall actCall = new ActivityCall(act.name);
            actCall.addVariant(act);
            actCalls.put(act.name, actCall);
          }
        }
      }

      Iterator iter = actCalls.entrySet().iterator();
      // Calls are copied out of a HashMap, so their order in the array does not follow source
      // order.
      calls = new ActivityCall[actCalls.size()];
      int i = 0;
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        calls[i++] = (ActivityCall) entry.getValue();
      }

      return calls;
    }

    public boolean requiresInput() {
      return ((ASTActivity) getDefaultBody()).requiresInput();
    }

    public boolean producesOutput() {
      return ((ASTActivity) getDefaultBody()).producesOutput();
    }

    public Marshalled getArgumentsTemplate() throws InterpreterException, MarshallingException {
      return ((ASTActivity) getDefaultBody()).getArgumentsTemplate();
    }
}
