/*
 * Merges two enumerations with a one-element look-ahead, and it remembers every element it has
 * returned so that duplicates are skipped.
 */
package com.ixnovia.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Enumerates the elements of the first enumeration, then those of the second; an element
 * already returned is not returned again.
 */
public class EnumerationUnion implements Enumeration {

    private final Enumeration first;
    private final Enumeration second;
    /**
     * Grows with each distinct element, including the elements of the first enumeration.
     */
    private final Set returned = new HashSet();
    private Object next;
    private boolean hasNext;

    public EnumerationUnion(Enumeration first, Enumeration second) {
        this.first = first;
        this.second = second;
    }

    public boolean hasMoreElements() {
        while (!hasNext) {
            // second is only read once first is exhausted.
            Enumeration e = first.hasMoreElements() ? first : second;
            if (!e.hasMoreElements())
                return false;
            next = e.nextElement();
            // add returns false for an element already seen, and the loop then fetches the next
            // one. For first = a, b and second = b, c, the result is a, b, c.
            hasNext = returned.add(next);
        }
        return true;
    }

    public Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        // Clearing the flag makes the next hasMoreElements call fetch a new element instead of
        // repeating this one.
        hasNext = false;
        return next;
    }
}
