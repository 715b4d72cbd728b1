package com.ixnovia.model;

/**
 * A signal is a specification of the
 * characteristics of a request, event or message that an object can send or
 * receive.
 */
public interface Signal extends Classifier {
}
