/*
 * Swing actions whose work runs while a repository session group is attached to
 * RepositoryController. Each action reads the group from RepositoryController.getCtxGroup() when
 * it is created, and setCtxGroup can replace it. The final actionPerformed attaches the group,
 * runs the subclass's actionPerformedInternal, then detaches.
 */
package com.ixnovia.repository.impl.swing;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositorySessionGroup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Actions that use a context group instead of plain RepositoryController class
 */
public abstract class ContextGroupAction extends AbstractAction {

	protected RepositorySessionGroup ctxGroup =RepositoryController.getCtxGroup();

	public ContextGroupAction() {
		super();
	}

	public ContextGroupAction(String name) {
		super(name);
	}

	public ContextGroupAction(String name, Icon icon) {
		super(name, icon);
	}
	/**
	 * @return Returns the ctxGroup.
	 */
	public RepositorySessionGroup getCtxGroup() {
		return ctxGroup;
	}
	/**
	 * @param ctxGroup The ctxGroup to set.
	 */
	public void setCtxGroup(RepositorySessionGroup ctxGroup) {
		this.ctxGroup = ctxGroup;
	}
	public final void actionPerformed(ActionEvent e) {
		RepositoryController.attach(this.ctxGroup);
		try {
			actionPerformedInternal(e);
		} finally {
			// This runs in finally so the group is detached even when actionPerformedInternal
			// throws.
			RepositoryController.detach();
		}
	}
	protected abstract void actionPerformedInternal(ActionEvent e);
}
