/*
 * Supplies the name, description and identifier shared by model entities.
 */
package com.ixnovia.model;

public interface Entity {
    public String getName();

    public String getDescription();

    public String getId();
}
