/*
 * A state that adds no members, so it is told apart by its type alone.
 */
package com.ixnovia.model;

public interface FinalState extends State {
}
