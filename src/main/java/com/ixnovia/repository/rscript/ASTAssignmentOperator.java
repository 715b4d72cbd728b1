/*
 * Executes assignment operators of the script language. interpret pops the right operand and the
 * target reference from the interpreter stack, and computeAssignment dereferences a referenced
 * right value and picks a path by the target's current value. The result is stored through the
 * reference, which is then pushed back. Plain values go through assign, which maps each compound
 * operator to an OperationMatrix operation, while DataObject targets go through assignDataObject,
 * which accepts only simple assignment and +=. Script errors are rethrown as an
 * InterpreterException tied to this node.
 */
package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.OperationMatrix;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.impl.DataObjectImpl;

import java.util.Stack;

public class ASTAssignmentOperator extends SimpleNode {
    /**
     * Operator codes held in type: SIMPLE returns the right value unchanged, and the others
     * combine it with the current value.
     */
    public static final short SIMPLE      = 1;
    public static final short MUL         = 2;
    public static final short DIV         = 3;
    public static final short MOD         = 4;
    public static final short PLUS        = 5;
    public static final short MINUS       = 6;
    public static final short LEFTSHIFT   = 7;
    public static final short RIGHTSHIFT  = 8;
    public static final short RIGHTSHIFT2 = 9;
    public static final short AND         = 10;
    public static final short XOR         = 11;
    public static final short OR          = 12;
    /**
     * Code of this node's operator, one of the constants above. It is not set in this class, and
     * any value outside 1 to 12, such as the default 0, makes every assignment fail with an
     * illegal assignment exception.
     */
    short type;

    public ASTAssignmentOperator(int id) {
      super(id);
    }

    public ASTAssignmentOperator(JavaParser p, int id) {
      super(p, id);
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    /**
     * lhs is the target's current value and rhs the dereferenced right value. For example, with
     * type MUL the result is OperationMatrix.mul(lhs, rhs), and any RScriptException from the
     * matrix is wrapped with this node.
     */
    private Object assign(Object lhs, Object rhs) throws InterpreterException {
       try {
         switch (type) {
             case ASTAssignmentOperator.SIMPLE: return rhs;
             case ASTAssignmentOperator.MUL: return OperationMatrix.mul(lhs, rhs);
             case ASTAssignmentOperator.DIV: return OperationMatrix.div(lhs, rhs);
             case ASTAssignmentOperator.MOD: return OperationMatrix.mod(lhs, rhs);
             case ASTAssignmentOperator.PLUS: return OperationMatrix.plus(lhs, rhs);
             case ASTAssignmentOperator.MINUS: return OperationMatrix.minus(lhs, rhs);
             case ASTAssignmentOperator.LEFTSHIFT: return OperationMatrix.leftShift(lhs, rhs);
             case ASTAssignmentOperator.RIGHTSHIFT: return OperationMatrix.rightShift(lhs, rhs);
             case ASTAssignmentOperator.RIGHTSHIFT2: return OperationMatrix.rightUnsignedShift(lhs, rhs);
             case ASTAssignmentOperator.AND: return OperationMatrix.and(lhs, rhs);
             case ASTAssignmentOperator.XOR : return OperationMatrix.exclusiveOr(lhs, rhs);
             case ASTAssignmentOperator.OR: return OperationMatrix.inclusiveOr(lhs, rhs);
             default:
                 throw new InterpreterException(this, "Assignment operation exception: illegal assignment.");
         }
       } catch (RScriptException ex) {
           throw new InterpreterException(this, ex);
       }
    }

    /**
     * For a DataObject target, += does not add: it builds a new DataObjectImpl over the
     * two-element array {lhs, rhs}, so d += x yields an object holding d and x. Every other
     * compound operator is rejected.
     */
    private Object assignDataObject(DataObject lhs, Object rhs) throws InterpreterException {
      switch (type) {
        case ASTAssignmentOperator.SIMPLE:
          return rhs;
        case ASTAssignmentOperator.PLUS:
          return new DataObjectImpl(new Object[]{ lhs, rhs });
        default:
          throw new InterpreterException(this, "Assignment operation exception: illegal assignment.");
      }
    }

    public Object computeAssignment(Object lhs, Object rhs) throws InterpreterException {
      try {
        // The right value is dereferenced first, so a variable on the right contributes its value
        // rather than its reference.
        if (rhs instanceof ObjectRef) {
          rhs = ((ObjectRef) rhs).getObject();
        }
        if (lhs instanceof DataObject) {
          return assignDataObject((DataObject) lhs, rhs);
        } else {
          return assign(lhs, rhs);
        }
      } catch (RScriptException e) {
        throw new InterpreterException(this, e);
      }
    }

    public void interpret() throws InterpreterException {
      try {
        Stack stack = Interpreter.getInterpreter().getStack();
        // The right operand is popped first because it was pushed last; the target reference lies
        // beneath it.
        Object rhs = stack.pop();
        Object lhs = stack.pop();
        if (!(lhs instanceof ObjectRef))
          throw new InterpreterException(this, "Left-hand side is not an ObjectRef instance.");
        ObjectRef ref = (ObjectRef) lhs;
        // lhs is unwrapped from its ObjectRef, so assignDataObject is taken when the
        // referenced value is a DataObject.
        ref.assign(computeAssignment(ref.getObject(), rhs));
        // The reference itself is pushed back, so the assignment expression yields the assigned
        // variable and can be used inside a larger expression.
        stack.push(ref);
      } catch (RScriptException ex) {
        throw new InterpreterException(this, ex);
      } catch (MarshallingException ex) {
        throw new InterpreterException(this, ex);
      }
    }
}
