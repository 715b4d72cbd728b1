package com.ixnovia.repository.proxy;

import com.ixnovia.active.ActivityGuard;

/**
 * Base for activity guards that are reached through a repository handler stub.
 */
public abstract class ActivityGuardStub implements ActivityGuard{

}
