/*
 * Token kind numbers and the single lexical state used by the command-line parser.
 */
package com.ixnovia.repository.commander.lineParser;

public interface CommandLineParserConstants {

    int EOF = 0;
    int SPACES = 1;
    int FRAGMENT = 2;
    int FRAGMENT_PLUS_SPACES = 3;

    int DEFAULT = 0;

    /**
     * Indexed by token kind; entries 4 and 5 are the brace literals, which have no named constant.
     */
    String[] tokenImage = {
            "<EOF>",
            "<SPACES>",
            "<FRAGMENT>",
            "<FRAGMENT_PLUS_SPACES>",
            "\"{\"",
            "\"}\"",
    };

}
