// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.variable;

public interface VariableDefinitionContext {
    String getKey();

    String getValue();
}
