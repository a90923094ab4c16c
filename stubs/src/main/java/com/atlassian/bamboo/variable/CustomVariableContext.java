// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.variable;

import com.atlassian.bamboo.variable.substitutor.VariableSubstitutorFactory;

public interface CustomVariableContext {
    VariableSubstitutorFactory getVariableSubstitutorFactory();
}
