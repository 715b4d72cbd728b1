/*
 * Declares one visit method per syntax-tree node class, in the same order as the ids in
 * JavaParserTreeConstants, plus one for a plain SimpleNode. Each method takes an untyped data
 * value passed down by the caller and returns an untyped result, so what both mean is left to each
 * implementation. Because Java picks an overload from the argument's compile-time type, a node
 * held as a SimpleNode reaches visit(SimpleNode) unless the node class itself calls the matching
 * overload. Adding a node kind means adding a method here, which every implementing class must
 * then define.
 */
package com.ixnovia.repository.rscript;

/**
 * A visitor for the abstract syntax tree.
 */

public
interface JavaParserVisitor
{
  /**
   * Chosen whenever the argument's static type is SimpleNode, which includes a node of any
   * specific class passed through a SimpleNode reference.
   */
  public Object visit(SimpleNode node, Object data);
  public Object visit(ASTCompilationUnit node, Object data);
  public Object visit(ASTImportDeclaration node, Object data);
  /**
   * An ASTActivity is a SimpleNode, since Interpreter.callActivity passes one to interpretBody as
   * a body, so it can also reach visit(SimpleNode) through such a reference.
   */
  public Object visit(ASTActivity node, Object data);
  public Object visit(ASTFormalParameters node, Object data);
  public Object visit(ASTFormalParameter node, Object data);
  public Object visit(ASTVariableDeclarator node, Object data);
  public Object visit(ASTVariableDeclaratorId node, Object data);
  public Object visit(ASTVariableInitializer node, Object data);
  public Object visit(ASTArrayInitializer node, Object data);
  public Object visit(ASTType node, Object data);
  public Object visit(ASTPrimitiveType node, Object data);
  public Object visit(ASTResultType node, Object data);
  public Object visit(ASTName node, Object data);
  public Object visit(ASTNameList node, Object data);
  public Object visit(ASTExpression node, Object data);
  public Object visit(ASTAssignment node, Object data);
  public Object visit(ASTAssignmentOperator node, Object data);
  public Object visit(ASTConditionalExpression node, Object data);
  public Object visit(ASTConditionalOrExpression node, Object data);
  public Object visit(ASTConditionalAndExpression node, Object data);
  public Object visit(ASTInclusiveOrExpression node, Object data);
  public Object visit(ASTExclusiveOrExpression node, Object data);
  public Object visit(ASTAndExpression node, Object data);
  public Object visit(ASTEqualityExpression node, Object data);
  public Object visit(ASTInstanceOfExpression node, Object data);
  public Object visit(ASTRelationalExpression node, Object data);
  public Object visit(ASTShiftExpression node, Object data);
  public Object visit(ASTAdditiveExpression node, Object data);
  public Object visit(ASTMultiplicativeExpression node, Object data);
  public Object visit(ASTUnaryExpression node, Object data);
  public Object visit(ASTPreIncrementExpression node, Object data);
  public Object visit(ASTPreDecrementExpression node, Object data);
  public Object visit(ASTUnaryExpressionNotPlusMinus node, Object data);
  public Object visit(ASTPostfixExpression node, Object data);
  public Object visit(ASTPrimaryExpression node, Object data);
  public Object visit(ASTPrimaryPrefix node, Object data);
  /**
   * The overloads from here through visit(ASTAnnotator) match ids 36 to 43, which lie between
   * PrimaryPrefix and PrimarySuffix.
   */
  public Object visit(ASTEnterExpression node, Object data);
  public Object visit(ASTLeaveExpression node, Object data);
  public Object visit(ASTDirExpression node, Object data);
  public Object visit(ASTCreateExpression node, Object data);
  public Object visit(ASTMkDirExpression node, Object data);
  public Object visit(ASTCdExpression node, Object data);
  public Object visit(ASTGetExpression node, Object data);
  public Object visit(ASTAnnotator node, Object data);
  public Object visit(ASTPrimarySuffix node, Object data);
  public Object visit(ASTLiteral node, Object data);
  public Object visit(ASTBooleanLiteral node, Object data);
  public Object visit(ASTNullLiteral node, Object data);
  public Object visit(ASTArguments node, Object data);
  public Object visit(ASTArgumentList node, Object data);
  public Object visit(ASTAllocationExpression node, Object data);
  public Object visit(ASTArrayDimsAndInits node, Object data);
  public Object visit(ASTStatement node, Object data);
  public Object visit(ASTLabeledStatement node, Object data);
  public Object visit(ASTBlock node, Object data);
  public Object visit(ASTBlockStatement node, Object data);
  public Object visit(ASTLocalVariableDeclaration node, Object data);
  public Object visit(ASTEmptyStatement node, Object data);
  public Object visit(ASTStatementExpression node, Object data);
  public Object visit(ASTSwitchStatement node, Object data);
  public Object visit(ASTSwitchLabel node, Object data);
  public Object visit(ASTIfStatement node, Object data);
  public Object visit(ASTWhileStatement node, Object data);
  public Object visit(ASTDoStatement node, Object data);
  public Object visit(ASTForStatement node, Object data);
  public Object visit(ASTForInit node, Object data);
  public Object visit(ASTStatementExpressionList node, Object data);
  public Object visit(ASTForUpdate node, Object data);
  public Object visit(ASTBreakStatement node, Object data);
  public Object visit(ASTContinueStatement node, Object data);
  /**
   * Echo and return statements are ids 70 and 71, the last kinds; a new kind would follow them
   * here and take id 72.
   */
  public Object visit(ASTEchoStatement node, Object data);
  public Object visit(ASTReturnStatement node, Object data);
}
