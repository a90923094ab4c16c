// Stand-in for Bamboo's host API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;

public interface Plan extends ImmutablePlan {
}
