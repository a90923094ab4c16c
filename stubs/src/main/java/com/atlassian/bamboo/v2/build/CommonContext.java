// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.variable.VariableContext;

public interface CommonContext {
    VariableContext getVariableContext();
}
