/*
 * Marks an executable activity that configures a filter; it adds no members.
 */
package com.ixnovia.repository;

import com.ixnovia.active.ExecutableActivity;

public interface FilterConfigurator extends ExecutableActivity {
}
