// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.variable.substitutor;

import com.atlassian.bamboo.variable.VariableDefinitionContext;

import java.util.Map;

public interface VariableSubstitutor {
    String substituteString(String string);

    Map<String, VariableDefinitionContext> getVariableContexts();
}
