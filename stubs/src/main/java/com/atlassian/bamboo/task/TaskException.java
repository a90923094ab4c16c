// Stand-in for Bamboo's host API (not published on Maven Central).
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskException(String message) {
        super(message);
    }
}
