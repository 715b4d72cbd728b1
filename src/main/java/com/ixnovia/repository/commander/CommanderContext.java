/*
 * Gives access to the commander's focused list and primary list.
 */
package com.ixnovia.repository.commander;

public interface CommanderContext
{
    public CommanderList getFocusedList();

    public CommanderList getPrimaryList();
}
