// Part of the stand-in Bamboo host: the objects Bamboo hands to the plug-in's modules for one request,
// task run or notification (form parameters, task definition and configuration map, build context
// with its variables, build logger, task context, notification, event, plan, results summary,
// deployment result).
package stubs.host;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.VariableContext;

import java.beans.Introspector;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.context.ApplicationEvent;

/**
 * Builds one request's host objects from plain maps: form values, saved task settings, a build
 * context that records the variables a task adds, a logger that keeps its lines, and reflection
 * proxies whose getters read named text values.
 */
public final class BuildObjects {
    private BuildObjects() {
    }

    /** Form parameters as Bamboo gives them to a task configurator (values are String[]). */
    public static final class Params extends HashMap<String, Object> implements ActionParametersMap {
        public Params(Map<String, String[]> form) {
            super(form);
        }

        @Override
        public String getString(String key) {
            Object value = get(key);
            return value instanceof String[] values ? (values.length > 0 ? values[0] : null) : (String) value;
        }

        @Override
        public String getString(String key, String defaultValue) {
            String value = getString(key);
            return null == value ? defaultValue : value;
        }

        @Override
        public boolean getBoolean(String key) {
            return BooleanUtils.toBoolean(getString(key));
        }
    }

    public record Task(long id, Map<String, String> getConfiguration) implements TaskDefinition {
    }

    public static final class Configuration extends HashMap<String, String> implements ConfigurationMap {
        public Configuration(Map<String, String> saved) {
            super(saved);
        }

        @Override
        public boolean getAsBoolean(String key) {
            return BooleanUtils.toBoolean(get(key));
        }
    }

    /** The build's variables (keys without "bamboo.") and the ones the task adds. */
    public static final class BuildContext implements CommonContext, VariableContext {
        private final Map<String, String> variables;
        private final Map<String, String> local = new LinkedHashMap<>();
        private final Map<String, String> result = new LinkedHashMap<>();

        public BuildContext(Map<String, String> variables) {
            this.variables = new LinkedHashMap<>(variables);
        }

        @Override
        public VariableContext getVariableContext() {
            return this;
        }

        @Override
        public synchronized void addLocalVariable(String key, String value) {
            local.put(key, value);
        }

        @Override
        public synchronized void addResultVariable(String key, String value) {
            result.put(key, value);
        }

        /** What ${bamboo.*} resolves against: build variables, then the ones added during the build. */
        public synchronized Map<String, String> effectiveVariables() {
            Map<String, String> all = new LinkedHashMap<>(variables);
            all.putAll(result);
            all.putAll(local);
            return all;
        }

        public synchronized Map<String, Object> createdVariables() {
            return Map.of("local", new LinkedHashMap<>(local), "result", new LinkedHashMap<>(result));
        }
    }

    public static final class Log implements BuildLogger {
        private final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public String addBuildLogEntry(String logString) {
            lines.add(logString);
            return logString;
        }

        @Override
        public String addErrorLogEntry(String logString) {
            lines.add("ERROR " + logString);
            return logString;
        }

        @Override
        public void addErrorLogEntry(String logString, Throwable throwable) {
            addErrorLogEntry(logString + (null == throwable ? "" : throwable));
        }

        public List<String> lines() {
            return new ArrayList<>(lines);
        }
    }

    public record TaskContext(ConfigurationMap getConfigurationMap, BuildLogger getBuildLogger,
                              Map<String, String> getRuntimeTaskContext, CommonContext getCommonContext) implements CommonTaskContext {
    }

    public record HostNotification(String getDescription, String getEmailSubject, String getTextEmailContent,
                                   String getHtmlEmailContent, String getIMContent, Object getPojoEvent) implements Notification {
    }

    public static final class BuildCompletedEvent extends ApplicationEvent {
        public BuildCompletedEvent(Object source) {
            super(source);
        }
    }

    public static final class DeploymentFinishedEvent extends ApplicationEvent {
        public DeploymentFinishedEvent(Object source) {
            super(source);
        }
    }

    /**
     * A host-made plan, results summary or deployment result: each getter answers the value of its
     * property ("getBuildNumber" reads "buildNumber"), converted from the form's text; absent dates are
     * "now" unless listed as absent, absent numbers 0 or null.
     */
    public static <T> T hostObject(Class<T> type, Map<String, String> values, String... absentDates) {
        Date now = new Date();
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String property = Introspector.decapitalize(method.getName().replaceFirst("^(get|is)", ""));
            String text = values.get(property);
            Class<?> r = method.getReturnType();
            switch (method.getName()) {
                case "toString": return type.getSimpleName() + values;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: break;
            }
            if (r == Date.class) {
                return null != text ? Date.from(text.matches("\\d+") ? Instant.ofEpochMilli(Long.parseLong(text)) : Instant.parse(text))
                        : List.of(absentDates).contains(property) ? null : now;
            }
            if (null == text || text.isEmpty()) {
                return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            }
            if (r == int.class || r == Integer.class) {
                return Integer.valueOf(text);
            }
            if (r == long.class || r == Long.class) {
                return Long.valueOf(text);
            }
            return text;
        }));
    }
}
