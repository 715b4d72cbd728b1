package com.ixnovia.model;

/**
 * This exception indicates that a model object has been
 * referenced (by id) or re-created (deserialized),
 * but the model object is missing from the model.
 */
public class ModelElementMissingException extends RuntimeException {
    /**
     * Id of the element that could not be found.
     */
    private final String id;
    
    public ModelElementMissingException(String elementId, String message) {
        super(message);
        this.id = elementId;
    }
    
    /**
     *
     * @return String
     */
    public String getElementId() {
        return id;
    }
}
