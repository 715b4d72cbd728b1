/*
 * Broadcasts table-cell events to registered listeners. A LinkedHashSet ignores duplicate
 * registrations and delivers events in registration order. Both fire methods iterate the live set,
 * so adding or removing a listener during dispatch causes the iterator to throw
 * ConcurrentModificationException.
 */
package com.ixnovia.security.ui;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class EventMediator
{
    private Set listeners = new LinkedHashSet();

    public void addListener(EventMediatorListener eml)
    {
        listeners.add(eml);
    }

    public void removeListener(EventMediatorListener eml)
    {
        listeners.remove(eml);
    }

    public void fireCellSelected(Object source)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            EventMediatorListener eventMediatorListener = (EventMediatorListener)iterator.next();
            eventMediatorListener.onCellSelected(source);
        }
    }

    public void fireCellDirty(Object source, SecuritySubjectTableModel.TableCell cell)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            EventMediatorListener eventMediatorListener = (EventMediatorListener)iterator.next();
            // Each listener receives the same source and cell; the mediator does not inspect
            // either.
            eventMediatorListener.onCellDirty(source, cell);
        }
    }
}
