package com.ixnovia.repository.impl.memory;

import com.ixnovia.active.Activity;

import java.io.IOException;

/**
 * Interface, that must be implemented by repository entities, participating in this impl. It has the
 * possibility of discovering of this repository entities from the outside.
 */
interface MemorySpecific {

    /**
     * Getter for memory portion of this entity.
     */
    MemorySpecificPortion getPortion();

    /**
     * Getter for repository handler.
     */
    MemoryRepositoryHandler getMemoryRepositoryHandler();

    /**
     * Checks this entity, with given activity.
     */
    void checkActivityAccess(Activity activity);

    /**
     * Adjust name in annotation documents.
     */
    void adjustAnnotationDocsName(String name) throws IOException;

    /**
     * Relay name checks to real document.
     */
    void checkName(String name) throws IOException;
}
