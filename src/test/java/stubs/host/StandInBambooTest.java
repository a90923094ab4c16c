/*
 * Starts the shared host and checks its wiring: the registered modules must be exactly the seven
 * keys listed. For each module, every public one-argument setter must match exactly one Spring
 * bean, and every instance field whose type has a bean must be non-null. Classes are walked up the
 * hierarchy while they are in the net.brataro or com.atlassian packages, so inherited setters and
 * fields are checked too.
 */
package stubs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class StandInBambooTest {
    /** What Bamboo hands a recipient per notification, not from the Spring context. */
    private static final Set<Class<?>> PER_NOTIFICATION = Set.of(ImmutablePlan.class, ResultsSummary.class, DeploymentResult.class);

    @Test
    void hostStartsAndEveryDeclaredModuleHasAllItsCollaborators() throws Exception {
        StandInBamboo host = SharedHost.get();
        ApplicationContext context = host.context();
        assertTrue(host.context().isActive());
        assertEquals(Set.of("taskType", "taskType/configuration", "taskType/runtimeTaskDataProvider", "notificationRecipient", "servlet",
                "rest/net.brataro.atlassian.aaws.rest.v1.AwsRegionsResource", "rest/net.brataro.atlassian.aaws.rest.v1.PluginInfoResource"),
                host.modules().keySet());
        for (Map.Entry<String, Object> module : host.modules().entrySet()) {
            // The walk stops at the first superclass outside both package prefixes, such as
            // Object.
            for (Class<?> c = module.getValue().getClass(); c.getName().startsWith("net.brataro") || c.getName().startsWith("com.atlassian"); c = c.getSuperclass()) {
                for (Method setter : c.getDeclaredMethods()) {
                    Class<?>[] types = setter.getParameterTypes();
                    if (setter.getName().startsWith("set") && Modifier.isPublic(setter.getModifiers()) && 1 == types.length
                            && !PER_NOTIFICATION.stream().anyMatch(t -> t.isAssignableFrom(types[0]))) {
                        // Exactly one bean is required: with none the setter stays unwired, with
                        // two autowiring by type is ambiguous.
                        assertEquals(1, context.getBeanNamesForType(types[0]).length, module.getKey() + ": one bean for " + setter);
                    }
                }
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && 0 < context.getBeanNamesForType(field.getType()).length) {
                        // setAccessible lets the test read private fields; a null value means the
                        // bean of that type was not injected.
                        field.setAccessible(true);
                        assertNotNull(field.get(module.getValue()), module.getKey() + ": " + field);
                    }
                }
            }
        }
    }
}
