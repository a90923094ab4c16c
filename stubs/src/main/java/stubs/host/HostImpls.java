// Part of the stand-in Bamboo host: plain working implementations of the host services the plug-in
// imports through OsgiServices.importOsgiService (Active Objects in memory, Velocity TemplateRenderer,
// i18n from the plug-in's bundle, plugin settings, transactions, application properties, plugin
// accessor, ${bamboo.*} substitution, error handler).
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.logger.ErrorUpdateHandler;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.Accessor;
import net.java.ao.Generator;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.ValueGenerator;
import net.java.ao.schema.PrimaryKey;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds in-memory versions of the host services. Entities are proxies over copied column maps that
 * are written back on save. Templates load from the class path with "i18n" added to every model.
 * ${bamboo.*} references are replaced from a build context's variables.
 */
public final class HostImpls {
    private HostImpls() {
    }

    /** Active Objects in memory: rows are column maps; entities are proxies driven by the AO annotations. */
    public static final class InMemoryActiveObjects implements ActiveObjects {
        private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new ConcurrentHashMap<>();

        @Override
        public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
            // The callback runs under this object's lock, and nothing is rolled back if it throws,
            // whereas Active Objects runs it in a database transaction.
            return callback.doInTransaction();
        }

        @Override
        public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
            Method pk = primaryKey(type);
            Map<String, Object> row = new HashMap<>();
            params.forEach((k, v) -> row.put(k.toUpperCase(), v));
            String pkColumn = pk.getAnnotation(Accessor.class).value().toUpperCase();
            if (!row.containsKey(pkColumn)) {
                try {
                    ValueGenerator<?> generator = pk.getAnnotation(Generator.class).value().getDeclaredConstructor().newInstance();
                    row.put(pkColumn, generator.generateValue(null));
                } catch (ReflectiveOperationException | NullPointerException e) {
                    throw new IllegalStateException("No value for primary key " + pkColumn + " of " + type.getName(), e);
                }
            }
            table(type).put(row.get(pkColumn), row);
            return entity(type, row);
        }

        @Override
        public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
            Map<String, Object> row = table(type).get(key);
            return null == row ? null : entity(type, row);
        }

        @Override
        public synchronized void delete(RawEntity<?>... entities) {
            for (RawEntity<?> entity : entities) {
                if (null != entity) {
                    Row row = (Row) Proxy.getInvocationHandler(entity);
                    table(row.type).remove(row.values.get(row.pkColumn));
                }
            }
        }

        private Map<Object, Map<String, Object>> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        }

        private static Method primaryKey(Class<?> type) {
            for (Method m : type.getMethods()) {
                if (m.isAnnotationPresent(PrimaryKey.class) && m.isAnnotationPresent(Accessor.class)) {
                    return m;
                }
            }
            throw new IllegalArgumentException("No @PrimaryKey accessor on " + type.getName());
        }

        private <T> T entity(Class<T> type, Map<String, Object> stored) {
            String pkColumn = primaryKey(type).getAnnotation(Accessor.class).value().toUpperCase();
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    new Row(type, pkColumn, new HashMap<>(stored))));
        }

        /** One entity instance: its own copy of the row, written back by save(). */
        private final class Row implements java.lang.reflect.InvocationHandler {
            final Class<?> type;
            final String pkColumn;
            final Map<String, Object> values;

            Row(Class<?> type, String pkColumn, Map<String, Object> values) {
                this.type = type;
                this.pkColumn = pkColumn;
                this.values = values;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.isAnnotationPresent(Accessor.class)) {
                    return values.get(method.getAnnotation(Accessor.class).value().toUpperCase());
                }
                if (method.isAnnotationPresent(Mutator.class)) {
                    values.put(method.getAnnotation(Mutator.class).value().toUpperCase(), args[0]);
                    return null;
                }
                switch (method.getName()) {
                    case "save":
                        synchronized (InMemoryActiveObjects.this) {
                            table(type).put(values.get(pkColumn), new HashMap<>(values));
                        }
                        return null;
                    case "hashCode":
                        return values.get(pkColumn).hashCode();
                    case "equals":
                        return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
                                && Proxy.getInvocationHandler(args[0]) instanceof Row other
                                && other.type == type && values.get(pkColumn).equals(other.values.get(other.pkColumn));
                    case "toString":
                        return type.getSimpleName() + values;
                    default:
                        // Other RawEntity methods, such as getEntityType, getEntityManager and
                        // init, throw here, while Active Objects entities answer them.
                        throw new UnsupportedOperationException(method.toString());
                }
            }
        }
    }

    /** Messages from the bundle atlassian-plugin.xml names; unknown keys come back as the key itself. */
    public static final class BundleI18nResolver implements I18nResolver {
        private final Properties messages = new Properties();

        BundleI18nResolver(String bundleLocation) {
            try (InputStream in = HostImpls.class.getResourceAsStream("/" + bundleLocation + ".properties")) {
                if (null == in) {
                    LoggerFactory.getLogger(HostImpls.class).warn("No i18n bundle {}.properties on the class path", bundleLocation);
                } else {
                    messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String getText(String key) {
            return messages.getProperty(key, key);
        }

        @Override
        public String getText(String key, Serializable... arguments) {
            return MessageFormat.format(getText(key), (Object[]) arguments);
        }
    }

    /** Velocity templates from the class path; every context gets "i18n". */
    public static final class VelocityTemplateRenderer implements TemplateRenderer {
        private final VelocityEngine engine = new VelocityEngine();
        private final I18nResolver i18n;

        VelocityTemplateRenderer(I18nResolver i18n) {
            this.i18n = i18n;
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
            engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
            engine.init();
        }

        @Override
        public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
            Map<String, Object> model = new HashMap<>(context);
            model.put("i18n", i18n);
            engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(model), writer);
            writer.flush();
        }
    }

    /** Global plugin settings in memory. */
    public static final class InMemoryPluginSettings implements PluginSettingsFactory, PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public PluginSettings createGlobalSettings() {
            return this;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // Any key and any value type is stored here, whereas SAL's PluginSettings rejects
            // values other than String, List, Properties or Map with an IllegalArgumentException.
            return null == value ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }

    /** Runs the callback (there is no database to hold a transaction on). */
    public static final class DirectTransactionTemplate implements TransactionTemplate {
        @Override
        public <T> T execute(TransactionCallback<T> action) {
            return action.doInTransaction();
        }
    }

    public static final class HostApplicationProperties implements ApplicationProperties {
        private final String baseUrl;

        HostApplicationProperties(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public String getBaseUrl(UrlMode urlMode) {
            // Relative mode always gives an empty string here, as for a host at the root context,
            // while SAL answers it with the host's context path.
            return UrlMode.RELATIVE == urlMode ? "" : baseUrl;
        }
    }

    /** Knows the one installed plug-in: key and version from atlassian-plugin.xml. */
    public static final class DescriptorPluginAccessor implements PluginAccessor {
        private final String key;
        private final PluginInformation information = new PluginInformation();

        DescriptorPluginAccessor(String key, String version) {
            this.key = key;
            information.setVersion(version);
        }

        @Override
        public Plugin getPlugin(String pluginKey) {
            if (!key.equals(pluginKey)) {
                return null;
            }
            return new Plugin() {
                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public PluginInformation getPluginInformation() {
                    return information;
                }
            };
        }
    }

    /** ${bamboo.KEY} substitution over the variables of the build (keys without the "bamboo." prefix). */
    public static final class Variables implements CustomVariableContext, VariableSubstitutorFactory {
        private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

        @Override
        public VariableSubstitutorFactory getVariableSubstitutorFactory() {
            return this;
        }

        @Override
        public VariableSubstitutor newSubstitutorForCommonContext(CommonContext commonContext) {
            Map<String, String> variables = commonContext instanceof BuildObjects.BuildContext build ? build.effectiveVariables() : Map.of();
            return new VariableSubstitutor() {
                @Override
                public String substituteString(String string) {
                    if (null == string) {
                        return null;
                    }
                    Matcher m = VARIABLE.matcher(string);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        String value = variables.get(m.group(1));
                        m.appendReplacement(sb, Matcher.quoteReplacement(null == value ? m.group() : value));
                    }
                    return m.appendTail(sb).toString();
                }

                @Override
                public Map<String, VariableDefinitionContext> getVariableContexts() {
                    Map<String, VariableDefinitionContext> contexts = new LinkedHashMap<>();
                    variables.forEach((k, v) -> contexts.put(k, new Definition(k, v)));
                    return contexts;
                }
            };
        }

        record Definition(String key, String value) implements VariableDefinitionContext {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getValue() {
                return value;
            }
        }
    }

    /** Keeps the errors the plug-in records (Bamboo shows them as system errors). */
    public static final class RecordingErrorHandler implements ErrorUpdateHandler {
        private static final Logger LOG = LoggerFactory.getLogger(RecordingErrorHandler.class);
        private final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void recordError(String error) {
            LOG.warn("Recorded error: {}", error);
            errors.add(error);
        }

        @Override
        public void recordError(String error, Throwable throwable) {
            LOG.warn("Recorded error: {}", error, throwable);
            errors.add(error);
        }

        public List<String> errors() {
            return new ArrayList<>(errors);
        }
    }
}
