// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.variable.substitutor;

import com.atlassian.bamboo.v2.build.CommonContext;

public interface VariableSubstitutorFactory {
    VariableSubstitutor newSubstitutorForCommonContext(CommonContext commonContext);
}
