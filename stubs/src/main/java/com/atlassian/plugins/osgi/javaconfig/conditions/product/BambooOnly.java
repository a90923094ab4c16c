// Stand-in for Atlassian's OSGi Java config condition (not published on Maven Central): the
// stand-in host is Bamboo, so the condition always holds.
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class BambooOnly implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return true;
    }
}
