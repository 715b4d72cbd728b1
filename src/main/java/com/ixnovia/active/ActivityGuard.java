package com.ixnovia.active;

/**
 * Obtains a single method IS-ALLOWED( Activity ) in order to return allowed activities
 * Typical example for belonging classes is StateGuard and RoleGuard that must both fulfill trigger
 * conditions necessary to have an activity executing.
 * Note that the invokation time heavily depends on the implementation.
 * This is surely a design to be choosen with great care.
 */
public interface ActivityGuard {

/**
 * A single method checking if a specified activity is allowed.
 * @param activity activity to be checked.
 * @return true if activity is allowed, false otherwise.
 */
  public boolean allowed(Activity activity);
}
