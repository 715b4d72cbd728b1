/*
 * Serializable activity guard that permits every activity it is asked about, whatever active it
 * was built for.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;

import java.io.Serializable;

public class AllowingGuard implements ActivityGuard, Serializable {

    public AllowingGuard(Active active) {
        super();
    }


    public boolean allowed(Activity activity) {
        return true;
    }
}
