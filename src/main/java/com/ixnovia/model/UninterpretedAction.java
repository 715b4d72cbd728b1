package com.ixnovia.model;

/**
 * The uninterpreted action denotes that we don't have details on what happens
 * when it executes.
 *
 */
public interface UninterpretedAction extends Action{
}
