/*
 * Checked exception for a failed task creation; its duplicate-id field is package-private and the
 * constructor leaves it null.
 */
package com.ixnovia.tasks;

import java.io.Serializable;

public class TaskCreationException extends Exception implements Serializable {

    public TaskCreationException(String msg) {
        super(msg);
    }

    String duplicateTaskId;

    public String getDuplicateTaskId() {
        return duplicateTaskId;
    }
}
