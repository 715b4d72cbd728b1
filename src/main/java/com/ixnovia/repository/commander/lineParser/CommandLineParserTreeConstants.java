/*
 * Numeric ids of the command-line syntax node kinds.
 */
package com.ixnovia.repository.commander.lineParser;

public interface CommandLineParserTreeConstants
{
  public int JJTCOMMANDLINE = 0;
  public int JJTSCRIPTNAME = 1;
  public int JJTPATH = 2;
  public int JJTARGUMENTS = 3;
  public int JJTARGUMENT = 4;


  /**
   * Indexed by node id; for example, JJTARGUMENTS = 3 maps to "Arguments".
   */
  public String[] jjtNodeName = {
    "CommandLine",
    "ScriptName",
    "Path",
    "Arguments",
    "Argument",
  };

}
