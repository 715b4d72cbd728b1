package com.ixnovia.repository.commander.lineParser;

/**
 * Visitor over the nodes of the command line syntax tree.
 */
public interface CommandLineParserVisitor {
/** Visit the node.
  * @param node The visited node.
  * @param data The data flowing through the tree.
  * @return The data to be used by the caller of the method.
  */
  public Object visit(SimpleNode node, Object data);

    /**
     * One overload per node type; each node's jjtAccept selects the matching one.
     */
    Object visit(ASTCommandLine node, Object data);

    Object visit(ASTScriptName node, Object data);

    Object visit(ASTPath node, Object data);

    Object visit(ASTArguments node, Object data);

    Object visit(ASTArgument node, Object data);
}
