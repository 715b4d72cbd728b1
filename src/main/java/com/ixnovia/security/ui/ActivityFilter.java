/*
 * Predicate over activities; accept returns true to keep an activity.
 */
package com.ixnovia.security.ui;

import com.ixnovia.active.Activity;

public interface ActivityFilter
{
    boolean accept(Activity activity);
}
