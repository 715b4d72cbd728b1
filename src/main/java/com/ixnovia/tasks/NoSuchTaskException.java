/*
 * Checked exception for a missing task; the message is "No such task " followed by the id.
 */
package com.ixnovia.tasks;

public class NoSuchTaskException extends Exception {

    String taskId;

    public NoSuchTaskException(String taskId) {
        super("No such task " + taskId);
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
