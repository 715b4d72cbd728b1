/*
 * Serializable activity guard that refuses every activity, the opposite of AllowingGuard.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;

import java.io.Serializable;

public class DenyingGuard implements ActivityGuard, Serializable {

    public boolean allowed(Activity activity) {
        return false;
    }

}
