// Stand-in for Bamboo's host API (not published on Maven Central): a marker type.
package com.atlassian.bamboo.task.runtime;

public interface RuntimeTaskDefinition {
}
