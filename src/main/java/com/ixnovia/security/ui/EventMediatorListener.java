/*
 * Callback contract for EventMediator: cell selected, or cell marked dirty.
 */
package com.ixnovia.security.ui;

public interface EventMediatorListener
{
    void onCellSelected(Object source);

    void onCellDirty(Object source, SecuritySubjectTableModel.TableCell cell);
}
