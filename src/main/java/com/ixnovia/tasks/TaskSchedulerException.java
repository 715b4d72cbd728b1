package com.ixnovia.tasks;

/**
 * Thrown when the task scheduler cannot be started, stopped or given a task.
 */
public class TaskSchedulerException extends Exception {

    /**
     * Only a cause is kept; the message becomes the cause's toString.
     */
    public TaskSchedulerException(Throwable cause) {
        super(cause);
    }
}
