/*
 * Initializes one namespace of a target document from a source document, reporting failure through
 * the checked Trauma.
 */
package com.ixnovia.repository.commander.mannot;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.trauma.RuntimeTrauma;

public interface NSInitializer {
    public void initialize(RepositoryDocument source, RepositoryDocument target, String namespace) throws NSInitializer.Trauma;
    public class Trauma extends Exception {
        /**
         * Unchecked wrapper that still exposes the enclosing Trauma through its trauma field.
         */
        public final class Runtime extends RuntimeTrauma{
            public Trauma trauma = Trauma.this;
        }

        public Trauma(String message, Throwable cause) {
            super( message, cause);
        }
    }

}
