// Stand-in for Bamboo's host API (not published on Maven Central).
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS, FAILED, ERROR
}
