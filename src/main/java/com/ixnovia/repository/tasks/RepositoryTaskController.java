/*
 * Keeps tasks as folders inside one repository working folder. Each task folder is named "TASK-…"
 * and holds owner, status, description, initial-data and current-data documents. Construction and
 * reload scan that folder into an in-memory map of RepositoryTask objects keyed by folder name.
 * Create, clone and discard then change the folders and that map together. A per-owner stack
 * records which task is attached, and every repository session that is opened is closed through
 * its handler in a finally block.
 */
package com.ixnovia.repository.tasks;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.repository.AbstractDocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.FolderIterator;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.tasks.NoSuchTaskException;
import com.ixnovia.tasks.Owner;
import com.ixnovia.tasks.Task;
import com.ixnovia.tasks.TaskController;
import com.ixnovia.tasks.TaskCreationException;
import com.ixnovia.tasks.ThreadOwner;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class RepositoryTaskController extends TaskController {
	

	/**
	 * Names of the documents inside each task folder; createTask writes them and loadTask,
	 * cloneTask, getStatus and getDescription read them back by these names.
	 */
	static final String STATUS_DOC = "status";
	static final String DESCR_DOC = "description";
	static final String INITIAL_DATA_DOC = "initial";
	static final String CURRENT_DATA_DOC = "current";
	
	/**
	 * Link to the working folder that holds every task folder; each operation opens a fresh
	 * session from it rather than keeping one open.
	 */
	final DocumentLink wf;
	
	/**
	 * Maps each Owner to a Stack of attached RepositoryTask objects; popTask removes an owner's
	 * entry once its stack empties, so stacks left here are non-empty.
	 */
	Map attached = new HashMap();
	/**
	 * Maps task id (the task folder name) to its RepositoryTask; it is the only source for
	 * getTask, getTasks and cleanup.
	 */
	Map tasks = new HashMap();
	
    private static final String OWNER_DOC = "owner";
    
    /**
     * Reserved name of the folder created under the repository root when no working-folder link is
     * given.
     */
    public static final String TASKS_CONTROLLER_IMPLICIT_ROOT = "tasksController";

    /**
     * Uses the root folder from the JNDI entry "rep/PTDocLink" if present; on NamingException it
     * falls back to the current folder as root. The wf link is created before the finally block
     * closes the root's handler, and loadTasks opens its own session from that link. Role and user
     * exceptions are rethrown unchecked.
     */
    public RepositoryTaskController() throws IOException {
		// if JNDI entry available, retrieve working folder from there
		// If not available - do it from current folder
        RepositoryFolder root = null;
		try {
	        DocumentLink repLink = null;
            try {
        		InitialContext initCtx = new InitialContext();
                repLink = (DocumentLink)initCtx.lookup("rep/PTDocLink");
                root = repLink.createSession(null, null).getRootFolder();
            } catch (NamingException e) {
                Log.warn(e.getMessage());
    	        repLink = RepositoryController.getCurrentFolder().createDocumentLink();
    	        root = (RepositoryFolder) repLink.createSession(null, null).getCurrentDocument();
            }
            RepositoryDocument working = root.getDocument(TASKS_CONTROLLER_IMPLICIT_ROOT);
            if (working != null && !(working instanceof RepositoryFolder)) {
                throw new RuntimeException("There already exists the document (not folder) having the reserved name " + TASKS_CONTROLLER_IMPLICIT_ROOT);
            }
    		// This runs even when the folder already exists: createFolder with tryGetFirst reuses
    		// the existing folder; only a non-folder document with the reserved name is rejected
    		// above.
    		working = root.createFolder(TASKS_CONTROLLER_IMPLICIT_ROOT, true);
    		this.wf = working.createDocumentLink();
            loadTasks();
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
	        throw new RuntimeException(e);
        } finally {
            if (root != null) {
	            root.getRepositoryHandler().close();
            }
        }
    }

    /**
     * Uses the given link as the working folder as-is and loads its tasks at once; a null link
     * fails early with IllegalArgumentException.
     */
    public RepositoryTaskController(DocumentLink workingFolderLink) throws IOException {
    	if (workingFolderLink == null) {
    		throw new IllegalArgumentException("Task controller's working folder cannot be null");
    	}
    	this.wf = workingFolderLink;
        loadTasks();
    }

    /**
     * Clears both maps before rescanning, so tasks whose folders were deleted outside this
     * controller do not survive, and any attached stacks are dropped as well.
     */
    @Override
    public void reload(UserCredentials uc) {
        tasks.clear();
        attached.clear();
        try {
            loadTasks();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears both maps, then deletes every document in the working folder. The iterator has a null
     * filter, so non-task documents are removed too.
     */
    @Override
    public void reset(UserCredentials uc) {
        tasks.clear();
        attached.clear();
        RepositoryFolder tasksFolder = null;
        try {
            tasksFolder = (RepositoryFolder)wf.createSession(null, null).getCurrentDocument();
            FolderIterator fi = new FolderIterator(tasksFolder, null, false);
            while(fi.hasNext()) {
                fi.getNext();
                fi.remove();
            }
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if (tasksFolder != null) {
                tasksFolder.getRepositoryHandler().close();
            }
        }
    }
    
	/**
	 * The filter passes only folders accepted by isTaskDocument, which makes the RepositoryFolder
	 * cast in the loop hold.
	 */
	private void loadTasks() throws IOException {
        RepositoryFolder tasksFolder = null;
        try {
            tasksFolder = (RepositoryFolder)wf.createSession(null, null).getCurrentDocument();
            FolderIterator fi = new FolderIterator(tasksFolder, new AbstractDocumentFilter() {
            	public boolean isAccepted(RepositoryDocument doc) {
            		return isTaskDocument(doc);
        		}}, false);
            while(fi.hasNext()) {
                loadTask((RepositoryFolder)fi.getNext());
            }
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if (tasksFolder != null) {
                tasksFolder.getRepositoryHandler().close();
            }
        }
    }
    
    /**
     * Rebuilds a task from its folder: the owner name comes from the owner document and the status
     * from the status document. If the status or description document is missing, the
     * RuntimeException from getStatus or getDescription stops the whole load.
     */
    private void loadTask(RepositoryFolder tf) throws IOException {
        RepositoryDocument ownerDoc = tf.getDocument(OWNER_DOC);
        String owner = RepositoryUtils.readContent(ownerDoc);
        int status = getStatus(tf);
        String descr = getDescription(tf);
        String taskID = tf.getName();
        tasks.put(taskID, new RepositoryTask(this, tf.createDocumentLink(), taskID, descr, status, owner));
    }

	public DocumentLink getWorkingFolderLink() {
		return this.wf;
	}

	/**
	 * Builds "TASK-" + current millis + "_" + a random int in 0..999999, e.g. millis 123456 and
	 * random 789 give "TASK-123456_789". The "TASK-" prefix is what isTaskDocument later matches.
	 */
	private synchronized String generateTaskId() {
		int rnd = (int)(Math.random() * 1000000);
		return "TASK-" + System.currentTimeMillis() + "_" + rnd;
	}
	
	@Override
	public synchronized Task createTask(String description, Object data, UserCredentials uc) throws TaskCreationException {
        RepositoryFolder workingFolder = null;
		try {
			String taskId = generateTaskId();
	        // Opens a session on the working folder; it is closed in finally even when creation
	        // fails.
	        workingFolder = (RepositoryFolder)wf.createSession(null, null).getCurrentDocument();;
	        RepositoryFolder tf = (RepositoryFolder)workingFolder.getDocument(taskId);
	        // An id clash with an existing folder is reported as TaskCreationException rather than
	        // overwriting that task.
	        if (tf != null) {
	        	throw new TaskCreationException(taskId);
	        }
			tf = workingFolder.createFolder(taskId);
			// The owner document is written first, holding the creator's name; checkAccess and
			// hasAccess later compare against this name after loadTask reads it.
			adjustSecurity(tf, uc); 
			RepositoryDocument st = tf.createDocument(STATUS_DOC);
			// New tasks start with status 0; setStatus only ORs bits into this value.
			RepositoryUtils.setContent(st, "0");
			RepositoryDocument descr= tf.createDocument(DESCR_DOC);
			RepositoryUtils.setContent(descr, description);
			// Both the initial and current documents get the same data marshalled as UTF-8, so a
			// new task starts with current equal to initial. cloneTask later reads the initial
			// copy.
			RepositoryDocument dd = tf.createDocument(INITIAL_DATA_DOC);
			OutputStream os = dd.getOutputStream();
			MarshallingUtils.marshallToStream(data, os, "UTF-8");
			os.close();
			RepositoryDocument cd = tf.createDocument(CURRENT_DATA_DOC);
			os = cd.getOutputStream();
			MarshallingUtils.marshallToStream(data, os, "UTF-8");
			os.close();
			if (tf instanceof SecuritySubject) {
				tf.getSecuritySession().login(uc);
			}
            // The in-memory task mirrors what was just written: status 0 and the creator's name as
            // owner.
            RepositoryTask task = new RepositoryTask(this, tf.createDocumentLink(), taskId, description, 0, uc.getName());
	        tasks.put(taskId, task);
	        return task;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } finally {
            if (workingFolder != null) {
	            workingFolder.getRepositoryHandler().close();
            }
        }
	}
	
    /**
     * Access means the caller's name equals the task's recorded owner; the exception thrown is the
     * project's SecurityException, not java.lang.SecurityException.
     */
    private void checkAccess(RepositoryTask task, UserCredentials uc) {
        if (!uc.getName().equals(task.user)) {
            throw new com.ixnovia.security.SecurityException("Access denied to the task " + task.tid);
        }
    }

    /**
     * Same test as checkAccess, but returns false instead of throwing, so cleanup and getTasks can
     * silently skip other users' tasks.
     */
    private boolean hasAccess(RepositoryTask task, UserCredentials uc) {
        return uc.getName().equals(task.user);
    }

    
    private void adjustSecurity(RepositoryFolder tdoc, UserCredentials uc) throws IOException {
        // create document specifying the owner
        RepositoryDocument odoc = tdoc.createDocument(OWNER_DOC);
        RepositoryUtils.setContent(odoc, uc.getName(), "UTF-8");
    }


	@Override
	public Task cloneTask(Task prototype, UserCredentials uc) throws TaskCreationException {
        RepositoryFolder tf = null;
		try {
	        RepositoryTask prot = (RepositoryTask)prototype;
	        tf = (RepositoryFolder)prot.tdocLink.createSession(null, null).getCurrentDocument();
	        RepositoryDocument descrDoc = tf.getDocument(DESCR_DOC);
	        String descr = RepositoryUtils.readContent(descrDoc);
	        RepositoryDocument initDoc = tf.getDocument(INITIAL_DATA_DOC);
	        Object idata = UnmarshallFactory.newInstance().unmarshall(initDoc.getInputStream(), "UTF-8");
	        return createTask(descr.toString(), idata, uc);
        } catch (IOException e) {
            throw new RuntimeException(e);
		} catch (MarshallingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if (tf != null) {
	            tf.getRepositoryHandler().close();
            }
        }
	}

	@Override
	public Task getTask(String taskId, UserCredentials uc) throws NoSuchTaskException {
	    RepositoryTask task = (RepositoryTask)tasks.get(taskId);
	    if (task == null) {
	    	throw new NoSuchTaskException(taskId);
	    }
	    checkAccess(task, uc);
	    return task;
	}
	
	@Override
	public synchronized void cleanup(UserCredentials uc) {
		Collection tcol = tasks.values();
		Set toDiscard = new HashSet();
		for (Iterator iterator = tcol.iterator(); iterator.hasNext();) {
			RepositoryTask task = (RepositoryTask)iterator.next();
            if (!hasAccess(task, uc)) {
                continue;
            }
			if (task.isAlive()) {
				continue;
			}
			toDiscard.add(task);
		}
		for (Iterator iterator = toDiscard.iterator(); iterator.hasNext();) {
			RepositoryTask task = (RepositoryTask)iterator.next();
			task.discard();
		}
	}
	
	@Override
	public synchronized Set getTasks(UserCredentials uc) {
		Collection tcol = tasks.values();
		Set tasksSet = new LinkedHashSet();
		for (Iterator iterator = tcol.iterator(); iterator.hasNext();) {
			RepositoryTask task = (RepositoryTask)iterator.next();
            if (!hasAccess(task, uc)) {
                continue;
            }
			tasksSet.add(task);
		}
		return tasksSet;
	}

    /**
     * Only folders whose name starts with "TASK-" count as tasks, so other documents in the
     * working folder are ignored by loadTasks.
     */
    boolean isTaskDocument(RepositoryDocument doc) {
    	if (!(doc instanceof RepositoryFolder)) {
    		return false;
    	}
        return (doc.getName().startsWith("TASK-"));
    }

	@Override
	public synchronized Task getCurrentTask(UserCredentials uc) {
		return getCurrentTask(uc, new ThreadOwner());
	}

	@Override
	public synchronized Task getCurrentTask(UserCredentials uc, Owner owner) {
		if (!attached.containsKey(owner)) {
			return null;
		}
		Stack curStack = (Stack)attached.get(owner);
		if (curStack.isEmpty()) {
			return null;
		}
		return (RepositoryTask)curStack.peek();
	}

	String getDescription(RepositoryFolder tf) throws IOException {
		RepositoryDocument dd = tf.getDocument(DESCR_DOC);
		if (dd == null) {
			throw new RuntimeException("No description document found. The task folder is probably inconsistent.");
		}
		return RepositoryUtils.readContent(dd);
	}

	/**
	 * Status is stored as a decimal string; non-numeric content makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	int getStatus(RepositoryFolder tf) throws IOException {
		RepositoryDocument sd = tf.getDocument(STATUS_DOC);
		if (sd == null) {
			throw new RuntimeException("No status document found. The task folder is probably inconsistent.");
		}
		String statusS = RepositoryUtils.readContent(sd);
		return Integer.parseInt(statusS);
	}

	int setStatus(RepositoryFolder tf, int newStatus) throws IOException {
		int curStat = getStatus(tf);
		RepositoryDocument sd = tf.getDocument(STATUS_DOC);
		// Bits only accumulate: current 1 and new 4 store 5, and passing 0 leaves the status
		// unchanged.
		newStatus = newStatus | curStat;
		RepositoryUtils.setContent(sd, "" + newStatus);
		return newStatus;
	}

	/**
	 * The stack is created on first push for an owner; pushes and pops must nest in last-in,
	 * first-out order.
	 */
	void pushTask(RepositoryTask task, Owner owner) {
		if (!attached.containsKey(owner)) {
			attached.put(owner, new Stack());
		}
		Stack curStack = (Stack)attached.get(owner);
		curStack.push(task);
	}

	/**
	 * Each pop must match the last push for the same owner, compared by task id. An unknown owner,
	 * an empty stack or a different id all throw IllegalStateException.
	 */
	void popTask(RepositoryTask task, Owner owner) {
		if (!attached.containsKey(owner)) {
			throw new IllegalStateException("attach/detach pair corrupted.");
		}
		Stack curStack = (Stack)attached.get(owner);
		if (curStack.isEmpty()) {
			throw new IllegalStateException("attach/detach pair corrupted.");
		}
		RepositoryTask popped = (RepositoryTask)curStack.pop();
		if (!task.tid.equals(popped.tid)) {
			throw new IllegalStateException("attach/detach pair corrupted.");
		}
		if (curStack.isEmpty()) {
			attached.remove(owner);
		}
	}

	/**
	 * The folder is deleted through its parent, and the map entry is removed only when the session
	 * yields a document.
	 */
	void discard(RepositoryTask task) {
        RepositoryFolder tdoc = null;
        try {
            tdoc = (RepositoryFolder)task.tdocLink.createSession(null, null).getCurrentDocument();
        	if (tdoc != null) {
        	    tdoc.getParentDocument().deleteDocument(tdoc);
            	tasks.remove(task.tid);
        	}
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        } finally {
            if (tdoc != null) {
	            tdoc.getRepositoryHandler().close();
            }
        }
	}
}
