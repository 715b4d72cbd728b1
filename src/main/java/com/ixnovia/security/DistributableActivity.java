package com.ixnovia.security;

import com.ixnovia.active.ActivityInvocationHandler;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.metadata.Metadata;

/**
 * An executable activity that can be stubbed for a chosen version and tied to an invocation
 * handler.
 */
public interface DistributableActivity extends ExecutableActivity {
    
    /**
     * The versions a stub may be created for.
     */
    Metadata[] getVersions();
    
    /**
     * Creates a stub of this activity that delegates to the given handler.
     */
    ExecutableActivity createStub(ActivityInvocationHandler handler, String version) throws DistributableActivityException;
    
    ActivityInvocationHandler getInvocationHandler();
}
