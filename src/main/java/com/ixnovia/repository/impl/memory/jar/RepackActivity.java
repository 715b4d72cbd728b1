/*
 * Writes the in-memory content of a JarIOFactory back into its archive document when run as an
 * activity, independent of the save-on-close setting. It reports the outcome as a marshalled
 * stream: true on success or a throwable object on failure.
 */
package com.ixnovia.repository.impl.memory.jar;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.InputStream;

public class RepackActivity implements ExecutableActivity {

	final JarIOFactory fact;

	public RepackActivity(JarIOFactory fact) {
		this.fact = fact;
	}

	public InputStream getInputTemplate(Active target)
	        throws ExecutableActivityException, MarshallingException {
		return null;
	}

	public InputStream execute(Active target, InputStream input)
	        throws ExecutableActivityException, MarshallingException {
		try {
			// Goes straight to the factory's strategy, so this writes the archive in the format
			// chosen at load time.
			fact.ioStrategy.zip();
			return MarshallingUtils.createMarshallStream(MarshallingUtils
			        .getTrue());
		} catch (Exception e) {
			try {
				// Any failure, including the unchecked ones the strategies throw, is logged and
				// returned as a result instead of being thrown.
				return handleException(e);
			} catch (MarshallingException e1) {
				// Thrown only when the error itself cannot be marshalled; it wraps the original
				// failure, not the marshalling one.
				throw new ExecutableActivityException(e);
			}

		}
	}

	InputStream handleException(Exception e) throws MarshallingException {
		Log.err(e);
		return MarshallingUtils.createMarshallStream(MarshallingUtils
		        .newThrowableObject(e));
	}

	public boolean requiresInput(Active target) {
		return false;
	}

	public boolean producesOutput(Active target) {
		return true;
	}

	public boolean requiresMarshalling() {
		return true;
	}

	public ActivityTool getActivityTool(Component parentComponent,
	        ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return "Re-pack";
	}

	public String getDescription() {
		return "Packs the current content of the jar repository back to the original document";
	}

	public String getId() {
		return "com.ixnovia.repository.impl.memory.jar.repack";
	}

}
