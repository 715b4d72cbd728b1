/*
 * The watched active passed to the constructor is dropped, and allowed returns true for every
 * activity, including null.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;

/**
 * Guard that allows every activity.
 */
public class FriendlyGuard implements ActivityGuard {

	public FriendlyGuard(Active watchedActive) {}

	public boolean allowed(Activity activity) {
		return true;  
	}


}
