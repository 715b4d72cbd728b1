package com.ixnovia.repository;

/**
 * This iterator can return the SelectionRule that contains the current element to which the cursor points
 * to.
 */
public interface SelectionRuleIterator extends RepositoryIterator
{
    /**
     * Returns the rule that contains the element the cursor currently points to.
     */
    SelectionRule getRule();
}
