// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.variable;

public interface VariableContext {
    void addLocalVariable(String key, String value);

    void addResultVariable(String key, String value);
}
