// The stand-in Bamboo host (own code): does Bamboo's part and no more. It reads atlassian-plugin.xml,
// starts the AWS stand-in (with ElasticMQ) and Felix, registers the connector service in Felix, builds
// the plug-in's Spring context (SpringJavaConfig + SpringJavaConfigBambooOnly + the bundleContext
// singleton), creates the declared module classes through the context's autowiring as Bamboo does, and
// serves the plug-in's servlet and REST resources plus the host's own task and notification pages.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.deployments.notification.DeploymentResultAwareNotificationRecipient;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.logger.ErrorUpdateHandler;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskConfigurator;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.brataro.atlassian.aaws.bamboo.config.SpringJavaConfigBambooOnly;
import net.brataro.atlassian.aaws.config.SpringJavaConfig;
import net.brataro.atlassian.ifaws.api.AWSConnectorService;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.aws.AwsStandIn;
import stubs.host.BuildObjects.BuildContext;
import stubs.host.BuildObjects.Params;
import stubs.host.BuildObjects.Task;
import stubs.ifaws.StandInConnectorService;

/**
 * Boots a single-process imitation of the Bamboo server around the plug-in and answers its HTTP
 * pages. The constructor's steps depend on their order. The descriptor is parsed first because
 * every later step reads keys, paths or class names from it through xml. The host services must be
 * in HostServices before spring.refresh. Modules are created only after the refresh, since module
 * autowires against that context. Jetty starts last. If any step throws, stop releases whatever
 * fields are already set, and the constructor rethrows. Pages routes each request by method and
 * path to the task and notification handlers, which share the tasks and notifications maps and
 * their id counters. Each handler answers a status and a body, written as HTML when the body is a
 * String and as JSON otherwise.
 */
public final class StandInBamboo {
    private static final Logger LOG = LoggerFactory.getLogger(StandInBamboo.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    public static final int DEFAULT_PORT = 8085;

    private final int port;
    private final Document descriptor;
    private final StandInPluginLicenseManager licenseManager = new StandInPluginLicenseManager();
    private final HostImpls.RecordingErrorHandler errorHandler = new HostImpls.RecordingErrorHandler();
    private final Map<String, Object> modules = new LinkedHashMap<>();
    /**
     * Task configurations live only in this map and are gone when the process ends, whereas Bamboo
     * stores them with the plan in its database. Ids come from taskIds and start at 1.
     */
    private final Map<Long, Map<String, String>> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Long, String> notifications = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicLong taskIds = new AtomicLong();
    private final AtomicLong notificationIds = new AtomicLong();
    /**
     * One counter serves every task in the host, so runs of task 1 and then task 2 get build
     * numbers 1 and 2. Bamboo numbers builds per plan instead.
     */
    private final AtomicLong buildNumbers = new AtomicLong();
    private I18nResolver i18n;
    private Configuration taskForms;
    private NotificationRecipientModuleDescriptor recipientDescriptor;
    private AwsStandIn aws;
    private Path felixStorage;
    private Felix felix;
    private StandInConnectorService connectors;
    private AnnotationConfigApplicationContext spring;
    private Server jetty;

    public static void main(String[] args) throws Exception {
        StandInBamboo host = start(DEFAULT_PORT, 4566, 9324);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        String base = host.baseUrl();
        System.out.println("Stand-in Bamboo on " + base + "\n  " + base + "/tasks/new\n  " + base + "/notifications/new\n  "
                + base + "/plugins/servlet" + host.xml("/atlassian-plugin/servlet/url-pattern") + "\n  " + base + host.restRoot()
                + "/status/info\n  " + base + host.restRoot() + "/aws/regions\n  AWS stand-in: " + host.aws.endpointProperties());
        Thread.currentThread().join();
    }

    /** Starts the host on the port (0: a free one) with the AWS stand-in and ElasticMQ on free ports. */
    public static StandInBamboo start(int port) {
        return start(port, 0, 0);
    }

    public static StandInBamboo start(int port, int awsPort, int sqsPort) {
        return new StandInBamboo(port, awsPort, sqsPort);
    }

    private StandInBamboo(int port, int awsPort, int sqsPort) {
        try {
            this.port = 0 == port ? freePort() : port;
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(StandInBamboo.class.getResourceAsStream("/atlassian-plugin.xml"));
            aws = AwsStandIn.start(awsPort, sqsPort);
            aws.setEndpointProperties();

            felixStorage = Files.createTempDirectory("felix");
            felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, felixStorage.toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            felix.start();
            connectors = new StandInConnectorService(StandInConnectorService.DEFAULT_FILE);
            felix.getBundleContext().registerService(new String[] {AWSConnectorService.class.getName(), AWSConnectorService2.class.getName()}, connectors, null);

            registerHostServices();
            spring = new AnnotationConfigApplicationContext();
            spring.getBeanFactory().registerSingleton("bundleContext", felix.getBundleContext());
            spring.register(SpringJavaConfig.class, SpringJavaConfigBambooOnly.class);
            spring.refresh();

            createModules();
            jetty = serve();
            LOG.info("Stand-in Bamboo serving on {}", baseUrl());
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("The stand-in host failed to start", e);
        }
    }

    private void registerHostServices() {
        String pluginKey = xml("/atlassian-plugin/@key");
        i18n = new HostImpls.BundleI18nResolver(xml("/atlassian-plugin/resource[@type='i18n']/@location"));
        HostServices.register(ActiveObjects.class, new HostImpls.InMemoryActiveObjects());
        HostServices.register(ApplicationProperties.class, new HostImpls.HostApplicationProperties(baseUrl()));
        HostServices.register(HostLicenseInformation.class, new HostLicenseInformation() { });
        HostServices.register(I18nResolver.class, i18n);
        HostServices.register(LicenseHandler.class, new LicenseHandler() { });
        HostServices.register(PluginAccessor.class, new HostImpls.DescriptorPluginAccessor(pluginKey, xml("/atlassian-plugin/plugin-info/version")));
        HostServices.register(PluginLicenseManager.class, licenseManager);
        HostServices.register(PluginSettingsFactory.class, new HostImpls.InMemoryPluginSettings());
        HostServices.register(TemplateRenderer.class, new HostImpls.VelocityTemplateRenderer(i18n));
        HostServices.register(TransactionTemplate.class, new HostImpls.DirectTransactionTemplate());
        HostServices.register(BambooAuthenticationContext.class, new BambooAuthenticationContext() { });
        HostServices.register(ErrorUpdateHandler.class, errorHandler);
        HostServices.register(LoginUriProvider.class, new LoginUriProvider() { });
        HostServices.register(UserManager.class, new UserManager() { });
        HostServices.register(CustomVariableContext.class, new HostImpls.Variables());
    }

    /** One instance of each module class atlassian-plugin.xml declares, created as Bamboo does. */
    private void createModules() throws Exception {
        for (String xpath : List.of("taskType/@class", "taskType/configuration/@class", "taskType/runtimeTaskDataProvider/@class",
                "notificationRecipient/@class", "servlet/@class")) {
            modules.put(xpath.replace("/@class", ""), module(xml("/atlassian-plugin/" + xpath)));
        }
        List<ResourceLocation> resources = new ArrayList<>();
        NodeList nodes = (NodeList) xpath().evaluate("/atlassian-plugin/notificationRecipient/resource", descriptor, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element r = (Element) nodes.item(i);
            resources.add(new ResourceLocation(r.getAttribute("location"), r.getAttribute("name"), r.getAttribute("type")));
        }
        recipientDescriptor = new NotificationRecipientModuleDescriptor(resources);
        ((AbstractNotificationRecipient) modules.get("notificationRecipient")).init(recipientDescriptor);

        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(javax.ws.rs.Path.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(xml("/atlassian-plugin/rest/package"))) {
            modules.put("rest/" + resource.getBeanClassName(), module(resource.getBeanClassName()));
        }

        taskForms = new Configuration(Configuration.VERSION_2_3_34);
        taskForms.setClassForTemplateLoading(StandInBamboo.class, "/");
        taskForms.setDefaultEncoding("UTF-8");
        taskForms.setAutoEscapingPolicy(Configuration.DISABLE_AUTO_ESCAPING_POLICY);
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private <T> T module(String className) throws ClassNotFoundException {
        return (T) spring.getAutowireCapableBeanFactory().autowire(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_AUTODETECT, false);
    }

    private NotificationRecipient newRecipient() throws ClassNotFoundException {
        NotificationRecipient recipient = module(xml("/atlassian-plugin/notificationRecipient/@class"));
        ((AbstractNotificationRecipient) recipient).init(recipientDescriptor);
        return recipient;
    }

    private Server serve() throws Exception {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder((HttpServlet) modules.get("servlet")), "/plugins/servlet" + xml("/atlassian-plugin/servlet/url-pattern"));
        ResourceConfig rest = new ResourceConfig().register(JacksonFeature.class);
        rest.registerInstances(modules.entrySet().stream().filter(m -> m.getKey().startsWith("rest/")).map(Map.Entry::getValue).toArray());
        handler.addServlet(new ServletHolder(new ServletContainer(rest)), restRoot() + "/*");
        ServletHolder pages = new ServletHolder(new Pages());
        handler.addServlet(pages, "/tasks/*");
        handler.addServlet(pages, "/notifications/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    public synchronized void stop() {
        try {
            if (null != jetty) jetty.stop();
            if (null != spring) spring.close();
            if (null != felix) {
                felix.stop();
                felix.waitForStop(10_000);
            }
            if (null != connectors) connectors.close();
            if (null != aws) {
                aws.clearEndpointProperties();
                aws.stop();
            }
            if (null != felixStorage) {
                try (Stream<Path> files = Files.walk(felixStorage)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        } catch (Exception e) {
            LOG.warn("Stopping the stand-in host", e);
        } finally {
            jetty = null;
            spring = null;
            felix = null;
            connectors = null;
            aws = null;
            felixStorage = null;
        }
    }

    // ---- for tests ----
    public String baseUrl() { return "http://localhost:" + port; }
    public int port() { return port; }
    public AnnotationConfigApplicationContext context() { return spring; }
    /** The module instances created at start, keyed by their place in atlassian-plugin.xml ("taskType/configuration", "rest/<class>" ...). */
    public Map<String, Object> modules() { return Collections.unmodifiableMap(modules); }
    public StandInPluginLicenseManager licenseManager() { return licenseManager; }
    public List<String> recordedErrors() { return errorHandler.errors(); }
    public AwsStandIn aws() { return aws; }
    public StandInConnectorService connectors() { return connectors; }
    public Map<Long, Map<String, String>> tasks() { synchronized (tasks) { return new LinkedHashMap<>(tasks); } }
    public Map<Long, String> notificationConfigs() { synchronized (notifications) { return new LinkedHashMap<>(notifications); } }

    // ---- the host's pages ----
    private final class Pages extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Pattern taskPath = Pattern.compile("/tasks/(\\d+)(/run)?");
        private final Pattern notificationPath = Pattern.compile("/notifications/(\\d+)(/edit|/send)?");

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getServletPath() + (null == req.getPathInfo() ? "" : req.getPathInfo());
            String key = req.getMethod() + " " + path;
            Map<String, String[]> form = req.getParameterMap();
            Matcher t = taskPath.matcher(path);
            Matcher n = notificationPath.matcher(path);
            Object[] reply;
            try {
                if (key.equals("GET /tasks/new")) {
                    reply = taskForm(null);
                } else if (key.equals("POST /tasks")) {
                    reply = saveTask(null, form);
                } else if (t.matches() && tasks.containsKey(Long.valueOf(t.group(1)))) {
                    long id = Long.parseLong(t.group(1));
                    reply = null != t.group(2) ? (req.getMethod().equals("POST") ? runTask(id, form) : null)
                            : req.getMethod().equals("GET") ? taskForm(id) : req.getMethod().equals("POST") ? saveTask(id, form) : null;
                } else if (key.equals("GET /notifications/new")) {
                    NotificationRecipient recipient = newRecipient();
                    recipient.init(null);
                    reply = new Object[] {200, recipient.getEditHtml()};
                } else if (key.equals("POST /notifications")) {
                    reply = saveNotification(form);
                } else if (n.matches() && notifications.containsKey(Long.valueOf(n.group(1)))) {
                    String config = notifications.get(Long.valueOf(n.group(1)));
                    String action = req.getMethod() + " " + (null == n.group(2) ? "" : n.group(2));
                    reply = switch (action) {
                        case "GET " -> viewNotification(config, false);
                        case "GET /edit" -> viewNotification(config, true);
                        case "POST /send" -> sendNotification(config, form);
                        default -> null;
                    };
                } else {
                    reply = new Object[] {404, Map.of("error", "No such page: " + key)};
                }
                if (null == reply) {
                    reply = new Object[] {405, Map.of("error", "Method not allowed: " + key)};
                }
            } catch (Exception e) {
                LOG.error("{} failed", key, e);
                reply = new Object[] {500, Map.of("error", String.valueOf(e))};
            }
            resp.setStatus((Integer) reply[0]);
            if (reply[1] instanceof String html) {
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(html);
            } else {
                resp.setContentType("application/json;charset=utf-8");
                JSON.writeValue(resp.getOutputStream(), reply[1]);
            }
        }
    }

    private Object[] taskForm(Long id) throws Exception {
        TaskConfigurator configurator = (TaskConfigurator) modules.get("taskType/configuration");
        Map<String, Object> context = new HashMap<>();
        if (null == id) {
            configurator.populateContextForCreate(context);
        } else {
            configurator.populateContextForEdit(context, new Task(id, tasks.get(id)));
        }
        context.put("i18n", i18n);
        context.put("formAction", null == id ? "/tasks" : "/tasks/" + id);
        StringWriter html = new StringWriter();
        taskForms.getTemplate(xml("/atlassian-plugin/taskType/resource[@type='freemarker' and @name='edit']/@location")).process(context, html);
        return new Object[] {200, html.toString()};
    }

    private Object[] saveTask(Long id, Map<String, String[]> form) {
        TaskConfigurator configurator = (TaskConfigurator) modules.get("taskType/configuration");
        Params params = new Params(form);
        ErrorCollection errors = new SimpleErrorCollection();
        configurator.validate(params, errors);
        if (errors.hasAnyErrors()) {
            return errorReply(errors);
        }
        Map<String, String> config = new LinkedHashMap<>(configurator.generateTaskConfigMap(params, null == id ? null : new Task(id, tasks.get(id))));
        long taskId = null == id ? taskIds.incrementAndGet() : id;
        tasks.put(taskId, config);
        return new Object[] {200, body("id", taskId, "config", config)};
    }

    /** Server side runtime data, then the agent side task execution, as one build of the task. */
    private Object[] runTask(long id, Map<String, String[]> form) {
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("buildNumber", String.valueOf(buildNumbers.incrementAndGet()));
        form.forEach((k, v) -> variables.put(k, v.length > 0 ? v[0] : ""));
        BuildContext build = new BuildContext(variables);
        BuildObjects.Log log = new BuildObjects.Log();
        Task task = new Task(id, tasks.get(id));
        String state;
        try {
            RuntimeTaskDataProvider provider = (RuntimeTaskDataProvider) modules.get("taskType/runtimeTaskDataProvider");
            Map<String, String> runtime = new HashMap<>(provider.populateRuntimeTaskData(task, build));
            // The task runs here, in the request's own thread and JVM, straight after the runtime
            // data step. Bamboo instead queues the build and runs the task on an agent. A new task
            // type instance is created for each run.
            CommonTaskType taskType = module(xml("/atlassian-plugin/taskType/@class"));
            state = taskType.execute(new BuildObjects.TaskContext(new BuildObjects.Configuration(task.getConfiguration()), log, runtime, build))
                    .getTaskState().name();
        } catch (Exception e) {
            log.addErrorLogEntry("Task failed: ", e);
            state = "ERROR";
        }
        return new Object[] {200, body("state", state, "log", log.lines(), "variables", build.createdVariables())};
    }

    private Object[] saveNotification(Map<String, String[]> form) throws Exception {
        NotificationRecipient recipient = newRecipient();
        recipient.init(null);
        ErrorCollection errors = recipient.validate(form);
        if (errors.hasAnyErrors()) {
            return errorReply(errors);
        }
        recipient.populate(form);
        String config = recipient.getRecipientConfig();
        long id = notificationIds.incrementAndGet();
        notifications.put(id, config);
        return new Object[] {200, body("id", id, "config", config)};
    }

    private Object[] viewNotification(String config, boolean edit) throws Exception {
        NotificationRecipient recipient = newRecipient();
        recipient.init(config);
        return new Object[] {200, edit ? recipient.getEditHtml() : recipient.getViewHtml()};
    }

    /** A build or deployment notification through the recipient's transports; answers the errors recorded meanwhile. */
    private synchronized Object[] sendNotification(String config, Map<String, String[]> form) throws Exception {
        Map<String, String> f = new HashMap<>();
        form.forEach((k, v) -> f.put(k, v.length > 0 ? v[0] : ""));
        alias(f, "planKey", "key", "buildKey");
        alias(f, "planName", "name", "buildName");
        alias(f, "reason", "reasonSummary", "shortReasonSummary");
        String event = f.getOrDefault("event", "");
        if (!event.equals("build") && !event.equals("deployment")) {
            return new Object[] {400, body("errors", List.of("event must be build or deployment"))};
        }
        int before = errorHandler.errors().size();
        NotificationRecipient recipient = newRecipient();
        recipient.init(config);
        Object pojoEvent;
        String description;
        if (event.equals("build")) {
            ImmutablePlan plan = BuildObjects.hostObject(ImmutablePlan.class, f);
            ResultsSummary summary = BuildObjects.hostObject(ResultsSummary.class, f, "buildCancelledDate");
            if (recipient instanceof NotificationRecipient.RequiresPlan r) r.setPlan(plan);
            if (recipient instanceof NotificationRecipient.RequiresResultSummary r) r.setResultsSummary(summary);
            pojoEvent = new BuildObjects.BuildCompletedEvent(summary);
            description = "Build " + plan.getKey() + "-" + summary.getBuildNumber() + " completed";
        } else {
            DeploymentResult result = BuildObjects.hostObject(DeploymentResult.class, f);
            if (recipient instanceof DeploymentResultAwareNotificationRecipient r) r.setDeploymentResult(result);
            pojoEvent = new BuildObjects.DeploymentFinishedEvent(result);
            description = "Deployment of " + result.getDeploymentVersionName() + " finished";
        }
        description = f.getOrDefault("description", description);
        Notification notification = new BuildObjects.HostNotification(description, f.getOrDefault("subject", description),
                f.getOrDefault("content", description), "<p>" + f.getOrDefault("content", description) + "</p>", description, pojoEvent);
        for (NotificationTransport transport : recipient.getTransports()) {
            transport.sendNotification(notification);
        }
        List<String> errors = errorHandler.errors();
        return new Object[] {200, body("errors", errors.subList(before, errors.size()))};
    }

    // ---- helpers ----
    private static Object[] errorReply(ErrorCollection errors) {
        return new Object[] {400, body("errors", errors.getErrors(), "errorMessages", errors.getErrorMessages())};
    }

    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    private static void alias(Map<String, String> fields, String from, String... to) {
        if (fields.containsKey(from)) {
            for (String property : to) {
                fields.putIfAbsent(property, fields.get(from));
            }
        }
    }

    private String restRoot() {
        return "/rest" + xml("/atlassian-plugin/rest/@path") + "/" + xml("/atlassian-plugin/rest/@version");
    }

    private String xml(String expression) {
        try {
            return xpath().evaluate(expression, descriptor).strip();
        } catch (Exception e) {
            throw new IllegalStateException("atlassian-plugin.xml: " + expression, e);
        }
    }

    private static XPath xpath() {
        return XPathFactory.newInstance().newXPath();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
