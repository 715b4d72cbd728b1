/*
 * Offers a confirm-then-delete action on a database folder. The input template is a false boolean
 * with a question title, for the user to edit. execute reads that answer back and deletes nothing
 * unless it is true. On true it deletes the tree under the target's id through the adapter, then
 * removes the folder from its parent, unless it has none.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.marshalling.objects.editors.BooleanObjectEditor;
import com.ixnovia.repository.RepositoryFolder;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

class DeleteTreeActivity implements ExecutableActivity {

	public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
		// Starts false, so an unedited answer deletes nothing.
		BooleanObject ays = MarshallingUtils.getFalse();
		Style s = new Style();
		s.setTitle("Are you sure?");
		s.setEditable(true);
		ays = (BooleanObject) s.annotate(ays);
		return MarshallingUtils.createMarshallStream(ays);
	}

	public InputStream execute(Active target, InputStream input) throws ExecutableActivityException,
	        MarshallingException {
		try {
			BooleanObject ays = (BooleanObject) UnmarshallFactory.newInstance().unmarshall(input);
			// A declined run returns the same result stream as a completed one.
			if (!ays.getBoolean()) {
				return BooleanObjectEditor.getTrueResultStream();
			}
			// The target must come from a DbRepositoryHandler session, carry an Integer id and be
			// a RepositoryFolder, or a cast throws ClassCastException.
			DbRepositoryHandler dbh = (DbRepositoryHandler) target.getSession();
			int id = ((Integer) target.getId()).intValue();
			dbh.getAdapter().deleteTree(id);
			RepositoryFolder f = (RepositoryFolder) target;
			RepositoryFolder p = f.getParentDocument();
			// The root has no parent, so for it only the adapter's tree deletion runs.
			if(p != null) {
				p.deleteDocument(f);
			}
			return BooleanObjectEditor.getTrueResultStream();
		} catch (SQLException e) {
			throw new ExecutableActivityException(e);
		} catch (IOException e) {
			throw new ExecutableActivityException(e);
		}
	}

	public boolean requiresInput(Active target) {
		return true;
	}

	public boolean producesOutput(Active target) {
		return true;
	}

	public boolean requiresMarshalling() {
		return true;
	}

	public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return "Delete Tree";
	}

	public String getDescription() {
		return "Deletes all children of the folder";
	}

	public String getId() {
		return DeleteTreeActivity.class.getName();
	}

}
