/*
 * Numbers every syntax-tree node kind of the script grammar with consecutive ids from 0 to 71, and
 * names each kind in jjtNodeName, whose position i holds the name for id i. The two must change
 * together: inserting a kind means renumbering the later ids and inserting its name at the same
 * position, or names will print against the wrong ids. JavaParserVisitor declares one visit
 * overload per kind, in the same order.
 */
package com.ixnovia.repository.rscript;

public interface JavaParserTreeConstants
{
  /**
   * Interface fields are implicitly public, static and final, and these are set from literals, so
   * they are compile-time constants usable as switch case labels.
   */
  public int JJTCOMPILATIONUNIT = 0;
  public int JJTIMPORTDECLARATION = 1;
  public int JJTACTIVITY = 2;
  public int JJTFORMALPARAMETERS = 3;
  public int JJTFORMALPARAMETER = 4;
  public int JJTVARIABLEDECLARATOR = 5;
  public int JJTVARIABLEDECLARATORID = 6;
  public int JJTVARIABLEINITIALIZER = 7;
  public int JJTARRAYINITIALIZER = 8;
  public int JJTTYPE = 9;
  public int JJTPRIMITIVETYPE = 10;
  public int JJTRESULTTYPE = 11;
  public int JJTNAME = 12;
  public int JJTNAMELIST = 13;
  public int JJTEXPRESSION = 14;
  public int JJTASSIGNMENT = 15;
  public int JJTASSIGNMENTOPERATOR = 16;
  public int JJTCONDITIONALEXPRESSION = 17;
  public int JJTCONDITIONALOREXPRESSION = 18;
  public int JJTCONDITIONALANDEXPRESSION = 19;
  public int JJTINCLUSIVEOREXPRESSION = 20;
  public int JJTEXCLUSIVEOREXPRESSION = 21;
  public int JJTANDEXPRESSION = 22;
  public int JJTEQUALITYEXPRESSION = 23;
  public int JJTINSTANCEOFEXPRESSION = 24;
  public int JJTRELATIONALEXPRESSION = 25;
  public int JJTSHIFTEXPRESSION = 26;
  public int JJTADDITIVEEXPRESSION = 27;
  public int JJTMULTIPLICATIVEEXPRESSION = 28;
  public int JJTUNARYEXPRESSION = 29;
  public int JJTPREINCREMENTEXPRESSION = 30;
  public int JJTPREDECREMENTEXPRESSION = 31;
  public int JJTUNARYEXPRESSIONNOTPLUSMINUS = 32;
  public int JJTPOSTFIXEXPRESSION = 33;
  public int JJTPRIMARYEXPRESSION = 34;
  public int JJTPRIMARYPREFIX = 35;
  /**
   * Ids 36 to 43 sit between PrimaryPrefix and PrimarySuffix, so inserting a kind anywhere before
   * 44 shifts every id from 44 to 71.
   */
  public int JJTENTEREXPRESSION = 36;
  public int JJTLEAVEEXPRESSION = 37;
  public int JJTDIREXPRESSION = 38;
  public int JJTCREATEEXPRESSION = 39;
  public int JJTMKDIREXPRESSION = 40;
  public int JJTCDEXPRESSION = 41;
  public int JJTGETEXPRESSION = 42;
  public int JJTANNOTATOR = 43;
  public int JJTPRIMARYSUFFIX = 44;
  public int JJTLITERAL = 45;
  public int JJTBOOLEANLITERAL = 46;
  public int JJTNULLLITERAL = 47;
  public int JJTARGUMENTS = 48;
  public int JJTARGUMENTLIST = 49;
  public int JJTALLOCATIONEXPRESSION = 50;
  public int JJTARRAYDIMSANDINITS = 51;
  public int JJTSTATEMENT = 52;
  public int JJTLABELEDSTATEMENT = 53;
  public int JJTBLOCK = 54;
  public int JJTBLOCKSTATEMENT = 55;
  public int JJTLOCALVARIABLEDECLARATION = 56;
  public int JJTEMPTYSTATEMENT = 57;
  public int JJTSTATEMENTEXPRESSION = 58;
  public int JJTSWITCHSTATEMENT = 59;
  public int JJTSWITCHLABEL = 60;
  public int JJTIFSTATEMENT = 61;
  public int JJTWHILESTATEMENT = 62;
  public int JJTDOSTATEMENT = 63;
  public int JJTFORSTATEMENT = 64;
  public int JJTFORINIT = 65;
  public int JJTSTATEMENTEXPRESSIONLIST = 66;
  public int JJTFORUPDATE = 67;
  public int JJTBREAKSTATEMENT = 68;
  public int JJTCONTINUESTATEMENT = 69;
  /**
   * Echo and return statements hold the last ids, so jjtNodeName has 72 entries, and a new kind
   * can be appended as id 72 without renumbering.
   */
  public int JJTECHOSTATEMENT = 70;
  public int JJTRETURNSTATEMENT = 71;


  /**
   * Indexed by node id: jjtNodeName[JJTBLOCK], with JJTBLOCK = 54, gives "Block". The trailing
   * comma after the last name is allowed in a Java array initializer and adds no element.
   */
  public String[] jjtNodeName = {
    "CompilationUnit",
    "ImportDeclaration",
    "Activity",
    "FormalParameters",
    "FormalParameter",
    "VariableDeclarator",
    "VariableDeclaratorId",
    "VariableInitializer",
    "ArrayInitializer",
    "Type",
    "PrimitiveType",
    "ResultType",
    "Name",
    "NameList",
    "Expression",
    "Assignment",
    "AssignmentOperator",
    "ConditionalExpression",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "InclusiveOrExpression",
    "ExclusiveOrExpression",
    "AndExpression",
    "EqualityExpression",
    "InstanceOfExpression",
    "RelationalExpression",
    "ShiftExpression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "UnaryExpression",
    "PreIncrementExpression",
    "PreDecrementExpression",
    "UnaryExpressionNotPlusMinus",
    "PostfixExpression",
    "PrimaryExpression",
    "PrimaryPrefix",
    "EnterExpression",
    "LeaveExpression",
    "DirExpression",
    "CreateExpression",
    "MkDirExpression",
    "CdExpression",
    "GetExpression",
    "Annotator",
    "PrimarySuffix",
    "Literal",
    "BooleanLiteral",
    "NullLiteral",
    "Arguments",
    "ArgumentList",
    "AllocationExpression",
    "ArrayDimsAndInits",
    "Statement",
    "LabeledStatement",
    "Block",
    "BlockStatement",
    "LocalVariableDeclaration",
    "EmptyStatement",
    "StatementExpression",
    "SwitchStatement",
    "SwitchLabel",
    "IfStatement",
    "WhileStatement",
    "DoStatement",
    "ForStatement",
    "ForInit",
    "StatementExpressionList",
    "ForUpdate",
    "BreakStatement",
    "ContinueStatement",
    "EchoStatement",
    "ReturnStatement",
  };
}
