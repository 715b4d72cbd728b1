package com.ixnovia.model;

/**
 * A class is a description of a set of objects that share the same attributes,
 * operations, methods, relationships, and semantics
 */
public interface Class extends Classifier {
    /** The Features defined by this Classifier.
     */
    public Feature[] getFeatures();
}
