/*
 * A NotAllowedActivity subclass in this package, built from a message only.
 */
package com.ixnovia.security;

import com.ixnovia.active.NotAllowedActivity;

public class SecurityException extends NotAllowedActivity {

    public SecurityException(String message) {
        super(message);
    }

}
