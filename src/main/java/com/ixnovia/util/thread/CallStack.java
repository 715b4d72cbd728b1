package com.ixnovia.util.thread;

import java.util.LinkedList;

/**
 * Re-entrancy stack kept per thread: one instance can be shared by all threads, and each thread
 * sees only the entries it entered itself. Entries may be null.
 */
public class CallStack {

    /**
     * Shared by all threads that have no stack. It is only read, since enter always makes a new
     * list.
     */
    private static final LinkedList EMPTY = new LinkedList();

    /**
     * The current thread's stack, or null while it has no entries.
     */
    private final ThreadLocal stacks = new ThreadLocal();

    protected CallStack() {
    }

    public static CallStack newInstance() {
        return new CallStack();
    }

    private LinkedList getStack() {
        LinkedList stack = (LinkedList) stacks.get();
        return stack != null ? stack : EMPTY;
    }

    public void enter(Object o) {
        LinkedList stack = (LinkedList) stacks.get();
        if (stack == null) {
            stack = new LinkedList();
            stacks.set(stack);
        }
        stack.addLast(o);
    }

    /**
     * Pops the current thread's top entry; the thread's stack is dropped once it is empty.
     * @throws java.util.NoSuchElementException when nothing was entered
     */
    public Object leave() {
        LinkedList stack = getStack();
        // On EMPTY this throws before anything else runs, so EMPTY stays empty.
        Object top = stack.removeLast();
        if (stack.isEmpty())
            stacks.remove();
        return top;
    }

    /**
     * @throws java.util.NoSuchElementException when nothing was entered
     */
    public Object getTop() {
        return getStack().getLast();
    }

    public boolean isEmpty() {
        return getStack().isEmpty();
    }

    public boolean contains(Object o) {
        // Compared with equals, so an equal object counts as entered.
        return getStack().contains(o);
    }
}
