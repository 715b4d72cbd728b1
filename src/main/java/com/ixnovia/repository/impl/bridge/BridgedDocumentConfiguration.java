/*
 * Document configuration for bridged repositories that adds one flag, fixed at construction, to
 * the lazy configuration it extends. Each constructor passes its other arguments unchanged to the
 * matching LazyConfiguration constructor. getGuardClass uses the flag to pick the activity guard
 * class.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.security.impl.DefaultActivityGuard;

/**
 * @see com.ixnovia.repository.impl.LazyConfiguration
 */
public class BridgedDocumentConfiguration extends LazyConfiguration {

    public BridgedDocumentConfiguration(Object id, String path,
                                        boolean isFolder, SecuritySubjectConfiguration delegate,
                                        boolean forceSecurity) {
        super(id, path, isFolder, delegate);
        this.forceSecurity = forceSecurity;
    }

    public BridgedDocumentConfiguration(Object id, String path, boolean isFolder, boolean forceSecurity) {
        super(id, path, isFolder);
        this.forceSecurity = forceSecurity;
    }

    public BridgedDocumentConfiguration(Object id, String path, boolean isFolder,
                                        Class linkClass, boolean forceSecurity) {
        super(id, path, isFolder, linkClass);
        this.forceSecurity = forceSecurity;
    }

    /**
     * Returns the default guard when security is forced, a friendly guard otherwise.
     */
    public Class getGuardClass() {
        if (forceSecurity) {
            return DefaultActivityGuard.class;
        } else {
            return FriendlyGuard.class;
        }
    }

    /**
     * Final and set by every constructor; the bridged folder and root code fill it from the bridge
     * factory's getForceSecurity.
     */
    private final boolean forceSecurity;
}
