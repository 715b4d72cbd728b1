package com.ixnovia.model;

/**
 * A simple state is a state at
 * which no substates are defined.
 */
public interface SimpleState extends State {
}
