/*
 * Declares one visit overload per state-condition node class, plus a SimpleNode catch-all. Each
 * overload takes and returns an untyped data object, so results pass back through the traversal.
 */
package com.ixnovia.model.condparser;

public interface StateConditionParserVisitor
{
  public Object visit(SimpleNode node, Object data);
  public Object visit(ASTStateCondition node, Object data);
  public Object visit(ASTStatePath node, Object data);
  public Object visit(ASTStateOrExpression node, Object data);
  public Object visit(ASTStateAndExpression node, Object data);
  public Object visit(ASTStateUnaryExpression node, Object data);
  public Object visit(ASTStateNotExpression node, Object data);
  public Object visit(ASTState node, Object data);
  public Object visit(ASTDefaultStateCondition node, Object data);
}
