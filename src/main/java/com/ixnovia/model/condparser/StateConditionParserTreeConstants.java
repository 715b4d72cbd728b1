/*
 * Gives each kind of state-condition tree node a number and pairs each number with a display name.
 */
package com.ixnovia.model.condparser;

public interface StateConditionParserTreeConstants
{
  public int JJTSTATECONDITION = 0;
  public int JJTSTATEPATH = 1;
  public int JJTSTATEOREXPRESSION = 2;
  public int JJTSTATEANDEXPRESSION = 3;
  public int JJTSTATEUNARYEXPRESSION = 4;
  public int JJTSTATENOTEXPRESSION = 5;
  public int JJTSTATE = 6;
  public int JJTDEFAULTSTATECONDITION = 7;

  /**
   * Indexed by the constants above, so jjtNodeName[JJTSTATEPATH] is "StatePath"; a new node kind
   * needs its name at the matching position.
   */
  public String[] jjtNodeName = {
    "StateCondition",
    "StatePath",
    "StateOrExpression",
    "StateAndExpression",
    "StateUnaryExpression",
    "StateNotExpression",
    "State",
    "DefaultStateCondition",
  };
}
