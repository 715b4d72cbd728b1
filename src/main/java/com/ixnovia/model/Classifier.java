package com.ixnovia.model;

/**
 * Namespace that can be generalized and owns Features.
 */
public interface Classifier extends Namespace, GeneralizableElement {
    
    /**
     * Features owned by the classifier
     * @link aggregationByValue
     * @associates <{Feature}>
     * @supplierCardinality 0..*
     * @label owned feature
     */
    public Feature[] getFeature();
}
