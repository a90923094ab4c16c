// Stand-in for AWS for local runs and tests (own code): a JDK HttpServer on localhost with in-memory state.
// It answers the wire protocols the AWS SDK v2 clients send for Lambda Invoke, Step Functions StartExecution and
// StartSyncExecution, SNS Publish, EventBridge (CloudWatch Events) PutEvents, SSM PutParameter/GetParameter/
// StartAutomationExecution, STS AssumeRole and EC2 instance metadata (IMDSv2); SQS is handed on to embedded ElasticMQ.
// Point the SDK at it with the system properties aws.endpointUrl, aws.endpointUrlSqs, aws.ec2MetadataServiceEndpoint
// (see setEndpointProperties) and run the client JVM with -Djdk.net.hosts.file=stubs/hosts (sync-localhost).
package stubs.aws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AwsStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(AwsStandIn.class);
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Account of the instance profile and of credentials from {@link #issueCredentials()}. */
    public static final String INSTANCE_ACCOUNT = "123456789012";
    public static final String INSTANCE_ROLE = "aaws-agent-instance-role";
    public static final String INSTANCE_REGION = "us-east-1";
    private static final String SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    private static final String STS_NS = "https://sts.amazonaws.com/doc/2011-06-15/";
    private static final String CREDS_PATH = "/latest/meta-data/iam/security-credentials/";
    private static final String LAMBDA_PREFIX = "/2015-03-31/functions/";
    private static final Pattern AUTH = Pattern.compile("Credential=([^/,\\s]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request");
    private static final Pattern FUNCTION = Pattern.compile(
            "(?:arn:aws[a-z-]*:lambda:[a-z0-9-]+:\\d{12}:function:|\\d{12}:function:)?([A-Za-z0-9_-]{1,64})(?::(\\$LATEST|[A-Za-z0-9_-]{1,128}))?");
    private static final Pattern STATE_MACHINE = Pattern.compile(
            "arn:(aws[a-z-]*):states:([a-z0-9-]+):(\\d{12}):stateMachine:([A-Za-z0-9_-]{1,80})(?::[A-Za-z0-9_.$-]{1,80})?");
    private static final Pattern EXECUTION_NAME = Pattern.compile("[^\\s<>{}\\[\\]?*\"#%\\\\^|~`$&,;:/\\p{Cntrl}]{1,80}");
    private static final Pattern TOPIC = Pattern.compile("arn:aws[a-z-]*:sns:[a-z0-9-]+:\\d{12}:[A-Za-z0-9_-]{1,256}(\\.fifo)?");
    private static final Pattern TARGET = Pattern.compile("arn:aws[a-z-]*:sns:[a-z0-9-]+:\\d{12}:\\S+");
    private static final Pattern ROLE = Pattern.compile("arn:aws[a-z-]*:iam::(\\d{12}):role/(?:[\\x21-\\x7e]*/)?([\\w+=,.@-]{1,64})");
    private static final Pattern SESSION_NAME = Pattern.compile("[\\w+=,.@-]{2,64}");
    private static final Pattern PARAMETER_NAME = Pattern.compile("[a-zA-Z0-9_.\\-/]{1,2048}");

    // ---- what tests can look at ----
    public record Credentials(String accessKeyId, String secretAccessKey, String sessionToken, Instant expiration, String accountId) {
        public AwsSessionCredentials toSdkCredentials() { return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken); }
        public StaticCredentialsProvider provider() { return StaticCredentialsProvider.create(toSdkCredentials()); }
    }
    public record LambdaInvocation(String requestId, String functionName, String qualifier, String invocationType, String payload, String callerAccessKeyId) {}
    public record SfnExecution(String executionArn, String stateMachineArn, String name, String input, String output, String status, Instant startDate, boolean sync, String callerAccessKeyId) {}
    public record SnsMessage(String messageId, String topicArn, String subject, String message, String messageStructure, Map<String, String> attributes, String callerAccessKeyId) {}
    public record Event(String eventId, String eventBusName, String source, String detailType, String detail, List<String> resources, String callerAccessKeyId) {}
    public record SsmParameter(String name, String type, String value, long version, Instant lastModifiedDate, String tier, String dataType, String arn) {}
    public record AutomationExecution(String automationExecutionId, String documentName, String documentVersion, Map<String, List<String>> parameters, String callerAccessKeyId) {}
    public record AssumedRole(String roleArn, String roleSessionName, String assumedRoleArn, Credentials credentials, String callerAccessKeyId) {}

    private final HttpServer http;
    private final ExecutorService executor;
    private final SQSRestServer sqsServer;
    private final int sqsPort;
    private final SqsClient sqs;
    private final List<String> queueNames;
    private final String instanceId = "i-0" + HexFormat.of().formatHex(randomBytes(8)).substring(0, 16);
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Credentials> issued = new ConcurrentHashMap<>();
    private final Map<String, Instant> imdsTokens = new ConcurrentHashMap<>();
    private final List<LambdaInvocation> lambdaInvocations = new CopyOnWriteArrayList<>();
    private final Map<String, SfnExecution> sfnExecutions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<SnsMessage>> snsMessages = new ConcurrentHashMap<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final Map<String, List<SsmParameter>> ssm = new TreeMap<>();   // name -> versions, guarded by itself
    private final List<AutomationExecution> automations = new CopyOnWriteArrayList<>();
    private final List<AssumedRole> assumedRoles = new CopyOnWriteArrayList<>();

    // ---- start / stop ----
    /** Starts on free ports, creating the queues named in stubs/sqs-queues.txt (or ./sqs-queues.txt). */
    public static AwsStandIn start() { return start(0, 0, null); }
    public static AwsStandIn start(int port, int sqsPort) { return start(port, sqsPort, null); }
    /** Port 0 picks a free port. queuesFile null: looks for stubs/sqs-queues.txt, then sqs-queues.txt in the working dir. */
    public static AwsStandIn start(int port, int sqsPort, Path queuesFile) {
        try {
            return new AwsStandIn(port, sqsPort, readQueueNames(queuesFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private AwsStandIn(int port, int sqsPort, List<String> queueNames) throws IOException {
        this.queueNames = queueNames;
        this.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "aws-stand-in"); t.setDaemon(true); return t; });
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        try {
            this.sqsPort = sqsPort == 0 ? freePort() : sqsPort;
            this.sqsServer = SQSRestServerBuilder.withPort(this.sqsPort).withInterface("127.0.0.1")
                    .withServerAddress(NodeAddress.apply("http", "localhost", this.sqsPort, "")).start();
            sqsServer.waitUntilStarted();
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            executor.shutdownNow();
            throw e;
        }
        this.sqs = SqsClient.builder().endpointOverride(URI.create(sqsEndpoint())).region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("standin", "standin"))).build();
        for (String q : queueNames) {
            sqs.createQueue(b -> b.queueName(q).attributes(q.endsWith(".fifo") ? Map.of(QueueAttributeName.FIFO_QUEUE, "true") : Map.of()));
        }
        http.start();
        LOG.info("AWS stand-in on {} (instance {}, role {}), SQS (ElasticMQ) on {} with queues {}",
                endpoint(), instanceId, INSTANCE_ROLE, sqsEndpoint(), queueNames);
    }

    public int port() { return http.getAddress().getPort(); }
    public int sqsPort() { return sqsPort; }
    public String endpoint() { return "http://localhost:" + port(); }
    public String sqsEndpoint() { return "http://localhost:" + sqsPort; }

    /** The settings that point SDK v2 at this stand-in (also usable as -D arguments for a forked JVM). */
    public Map<String, String> endpointProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("aws.endpointUrl", endpoint());
        p.put("aws.endpointUrlSqs", sqsEndpoint());
        p.put("aws.ec2MetadataServiceEndpoint", endpoint());
        return p;
    }
    public void setEndpointProperties() { endpointProperties().forEach(System::setProperty); }
    public void clearEndpointProperties() { endpointProperties().keySet().forEach(System::clearProperty); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        sqs.close();
        sqsServer.stopAndWait();
    }

    public static void main(String[] args) throws InterruptedException {
        AwsStandIn s = start(4566, 9324, args.length > 0 ? Path.of(args[0]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("AWS stand-in: " + s.endpointProperties());
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----
    public List<String> calls() { return List.copyOf(calls); }
    public List<LambdaInvocation> lambdaInvocations() { return List.copyOf(lambdaInvocations); }
    public List<SfnExecution> sfnExecutions() { synchronized (sfnExecutions) { return List.copyOf(sfnExecutions.values()); } }
    public Map<String, List<SnsMessage>> snsMessages() {
        Map<String, List<SnsMessage>> m = new TreeMap<>();
        snsMessages.forEach((k, v) -> m.put(k, List.copyOf(v)));
        return m;
    }
    public List<SnsMessage> snsMessages(String topicArn) { return List.copyOf(snsMessages.getOrDefault(topicArn, List.of())); }
    public List<Event> events() { return List.copyOf(events); }
    /** Latest version of every SSM parameter by name. */
    public Map<String, SsmParameter> ssmParameters() {
        synchronized (ssm) {
            Map<String, SsmParameter> m = new TreeMap<>();
            ssm.forEach((k, v) -> m.put(k, v.get(v.size() - 1)));
            return m;
        }
    }
    /** Seeds (or overwrites) an SSM parameter without a call, as if it had been put in region INSTANCE_REGION. */
    public SsmParameter putSsmParameter(String name, String type, String value) {
        return storeParameter(name, type, value, true, "Standard", "text", "aws", INSTANCE_REGION, INSTANCE_ACCOUNT);
    }
    public List<AutomationExecution> automationExecutions() { return List.copyOf(automations); }
    public List<AssumedRole> assumedRoles() { return List.copyOf(assumedRoles); }
    public List<String> assumedRoleSessionNames() { return assumedRoles.stream().map(AssumedRole::roleSessionName).toList(); }
    public String instanceId() { return instanceId; }
    public String instanceRoleName() { return INSTANCE_ROLE; }

    /** Issues session credentials of INSTANCE_ACCOUNT, valid for 12 hours, that this stand-in accepts. */
    public Credentials issueCredentials() { return issueCredentials(INSTANCE_ACCOUNT, Duration.ofHours(12)); }
    public Credentials issueCredentials(String accountId, Duration validity) {
        Credentials c = new Credentials("ASIA" + randomId(16), Base64.getEncoder().encodeToString(randomBytes(30)),
                "FwoGZXIvYXdzE" + Base64.getEncoder().encodeToString(randomBytes(96)),
                Instant.now().plus(validity).truncatedTo(ChronoUnit.SECONDS), accountId);
        issued.put(c.accessKeyId(), c);
        return c;
    }

    /** SQS client (static credentials) talking to the embedded ElasticMQ. */
    public SqsClient sqsClient() { return sqs; }
    public List<String> queueNames() { return queueNames; }
    public String sqsQueueUrl(String queueName) { return sqs.getQueueUrl(b -> b.queueName(queueName)).queueUrl(); }
    /** Receives and deletes every message now visible in the queue (with all attributes). */
    public List<Message> takeSqsMessages(String queueName) {
        String url = sqsQueueUrl(queueName);
        List<Message> all = new ArrayList<>();
        while (true) {
            List<Message> got = sqs.receiveMessage(b -> b.queueUrl(url).maxNumberOfMessages(10).waitTimeSeconds(0)
                    .messageAttributeNames("All").messageSystemAttributeNamesWithStrings("All")).messages();
            if (got.isEmpty()) return all;
            for (Message m : got) sqs.deleteMessage(b -> b.queueUrl(url).receiptHandle(m.receiptHandle()));
            all.addAll(got);
        }
    }

    /** Forgets recorded calls, messages, executions, parameters and drains the queues; issued credentials stay valid. */
    public void reset() {
        calls.clear(); lambdaInvocations.clear(); sfnExecutions.clear(); snsMessages.clear(); events.clear();
        automations.clear(); assumedRoles.clear();
        synchronized (ssm) { ssm.clear(); }
        queueNames.forEach(this::takeSqsMessages);
    }

    // ---- HTTP plumbing ----
    private enum Proto { REST_JSON, JSON10, JSON11, QUERY }

    private record Resp(int status, String contentType, byte[] body, Map<String, String> headers) {
        Resp(int status, String contentType, String body) { this(status, contentType, body.getBytes(StandardCharsets.UTF_8), Map.of()); }
    }

    private static final class AwsError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        AwsError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static final class Call {
        final HttpExchange ex; final String method, path, body, requestId = UUID.randomUUID().toString();
        final Map<String, String> params = new LinkedHashMap<>();
        final StringBuilder notes = new StringBuilder();
        String service = "?", operation = "?", accessKeyId = "-", region = INSTANCE_REGION, account = INSTANCE_ACCOUNT, namespace;
        Proto proto = Proto.JSON11;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery());
            String ct = header("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parseForm(body);
        }
        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        String partition() { return region.startsWith("cn-") ? "aws-cn" : region.startsWith("us-gov-") ? "aws-us-gov" : "aws"; }
        Call note(String key, Object value) {
            if (value != null) {
                String v = String.valueOf(value).replaceAll("\\s+", " ");
                notes.append(' ').append(key).append('=').append(v.length() > 120 ? v.substring(0, 117) + "..." : v);
            }
            return this;
        }
        ObjectNode json() {
            if (body.isBlank()) return JSON.createObjectNode();
            try {
                JsonNode n = JSON.readTree(body);
                if (n instanceof ObjectNode o) return o;
            } catch (JsonProcessingException ignored) { /* below */ }
            throw new AwsError(400, "SerializationException", "Request body is not a JSON object");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (ex.getRequestURI().getPath().startsWith("/latest/")) { imds(ex); return; }
            Call c = new Call(ex);
            Resp r;
            try {
                route(c);
                authenticate(c);
                r = switch (c.service) {
                    case "lambda" -> lambdaInvoke(c);
                    case "states" -> stepFunctions(c);
                    case "events" -> putEvents(c);
                    case "ssm" -> ssm(c);
                    case "sns" -> snsPublish(c);
                    case "sts" -> assumeRole(c);
                    default -> throw new AwsError(404, "UnknownOperationException", "No service here");
                };
            } catch (AwsError e) {
                r = errorResponse(c, e);
                c.note("error", e.code + ": " + e.getMessage());
            }
            log(c.service + " " + c.operation + c.notes + " akid=" + c.accessKeyId + " -> " + r.status());
            send(ex, r, c.requestId);
        } catch (RuntimeException e) {
            LOG.error("AWS stand-in failed on {} {}", ex.getRequestMethod(), ex.getRequestURI(), e);
            send(ex, new Resp(500, "text/plain", "stand-in failure: " + e), "-");
        }
    }

    private void route(Call c) {
        String target = c.header("X-Amz-Target");
        if (c.path.startsWith(LAMBDA_PREFIX)) {
            c.service = "lambda"; c.proto = Proto.REST_JSON; c.operation = "Invoke";
        } else if (target != null && target.contains(".")) {
            String prefix = target.substring(0, target.indexOf('.'));
            c.operation = target.substring(target.indexOf('.') + 1);
            switch (prefix) {
                case "AWSStepFunctions" -> { c.service = "states"; c.proto = Proto.JSON10; }
                case "AWSEvents" -> c.service = "events";
                case "AmazonSSM" -> c.service = "ssm";
                default -> throw new AwsError(400, "UnknownOperationException", "Unknown target " + target);
            }
        } else if (c.params.containsKey("Action")) {
            c.proto = Proto.QUERY;
            c.operation = c.params.get("Action");
            Matcher m = AUTH.matcher(String.valueOf(c.header("Authorization")));
            String scope = m.find() ? m.group(4) : "";
            boolean sts = c.operation.equals("AssumeRole") || (!c.operation.equals("Publish") && scope.equals("sts"));
            c.service = sts ? "sts" : "sns";
            c.namespace = sts ? STS_NS : SNS_NS;
        } else {
            c.operation = c.method + " " + c.path;
            throw new AwsError(404, "UnknownOperationException", "Nothing is served at " + c.method + " " + c.path);
        }
    }

    private void authenticate(Call c) {
        boolean query = c.proto == Proto.QUERY;
        Matcher m = AUTH.matcher(String.valueOf(c.header("Authorization")));
        if (!m.find()) throw new AwsError(403, query ? "MissingAuthenticationToken" : "MissingAuthenticationTokenException", "Request is missing Authentication Token");
        c.accessKeyId = m.group(1);
        c.region = m.group(3);
        Credentials cr = issued.get(c.accessKeyId);
        String token = c.header("X-Amz-Security-Token");
        if (cr == null || (cr.sessionToken() != null && !cr.sessionToken().equals(token))) {
            throw new AwsError(403, query ? "InvalidClientTokenId" : "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        if (cr.expiration().isBefore(Instant.now())) {
            throw new AwsError(403, query ? "ExpiredToken" : "ExpiredTokenException", "The security token included in the request is expired");
        }
        c.account = cr.accountId();
    }

    private static Resp errorResponse(Call c, AwsError e) {
        ObjectNode body = JSON.createObjectNode();
        switch (c.proto) {
            case QUERY:
                String ns = c.namespace == null ? SNS_NS : c.namespace;
                return new Resp(e.status, "text/xml", ("<ErrorResponse xmlns=\"" + ns + "\"><Error><Type>" + (e.status < 500 ? "Sender" : "Receiver")
                        + "</Type><Code>" + xml(e.code) + "</Code><Message>" + xml(e.getMessage()) + "</Message></Error><RequestId>"
                        + c.requestId + "</RequestId></ErrorResponse>").getBytes(StandardCharsets.UTF_8), Map.of());
            case REST_JSON:
                body.put("Type", e.status < 500 ? "User" : "Service").put("message", e.getMessage());
                return new Resp(e.status, "application/json", bytes(body), Map.of("X-Amzn-ErrorType", e.code));
            default:
                body.put("__type", e.code).put("message", e.getMessage());
                return new Resp(e.status, jsonType(c), bytes(body), Map.of("X-Amzn-ErrorType", e.code));
        }
    }

    private static String jsonType(Call c) { return c.proto == Proto.JSON10 ? "application/x-amz-json-1.0" : "application/x-amz-json-1.1"; }
    private static Resp json(Call c, ObjectNode body) { return new Resp(200, jsonType(c), bytes(body), Map.of()); }
    private static Resp xmlResult(Call c, String result) {
        String op = c.operation;
        return new Resp(200, "text/xml", "<" + op + "Response xmlns=\"" + c.namespace + "\"><" + op + "Result>" + result + "</" + op
                + "Result><ResponseMetadata><RequestId>" + c.requestId + "</RequestId></ResponseMetadata></" + op + "Response>");
    }

    private static void send(HttpExchange ex, Resp r, String requestId) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.contentType());
        ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
        r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = r.body().length == 0 || r.status() == 204;
        ex.sendResponseHeaders(r.status(), empty ? -1 : r.body().length);
        if (!empty) ex.getResponseBody().write(r.body());
    }

    private void log(String line) {
        calls.add(line);
        LOG.info(line);
    }

    // ---- Lambda (REST-JSON) ----
    private Resp lambdaInvoke(Call c) {
        // Any function name or ARN that fits the pattern is accepted, and the response echoes the
        // request payload. Lambda instead runs the function's code, and it answers
        // ResourceNotFoundException for a function that does not exist.
        String rest = c.path.substring(LAMBDA_PREFIX.length());
        if (!c.method.equals("POST") || !rest.endsWith("/invocations")) {
            throw new AwsError(404, "UnknownOperationException", "Only Invoke is served: " + c.method + " " + c.path);
        }
        String ref = rest.substring(0, rest.length() - "/invocations".length());
        Matcher m = FUNCTION.matcher(ref);
        c.note("function", ref);
        if (!m.matches()) throw new AwsError(400, "ValidationException", "Value '" + ref + "' at 'functionName' is not a valid function name or ARN");
        String qualifier = c.params.get("Qualifier"), inName = m.group(2);
        if (qualifier != null && inName != null && !qualifier.equals(inName)) {
            throw new AwsError(400, "InvalidParameterValueException", "The qualifier in the function name (" + inName + ") differs from Qualifier (" + qualifier + ")");
        }
        String version = qualifier != null ? qualifier : inName != null ? inName : "$LATEST";
        String type = headerOr(c, "X-Amz-Invocation-Type", "RequestResponse"), logType = headerOr(c, "X-Amz-Log-Type", "None");
        c.note("qualifier", version).note("type", type);
        if (!Set.of("RequestResponse", "Event", "DryRun").contains(type)) throw new AwsError(400, "ValidationException", "Invalid invocation type " + type);
        if (!Set.of("None", "Tail").contains(logType)) throw new AwsError(400, "ValidationException", "Invalid log type " + logType);
        long limit = type.equals("Event") ? 256 * 1024 : 6 * 1024 * 1024;
        if (c.body.getBytes(StandardCharsets.UTF_8).length > limit) throw new AwsError(413, "RequestTooLargeException", "Request payload exceeds " + limit + " bytes");
        if (type.equals("DryRun")) return new Resp(204, "application/json", new byte[0], Map.of("X-Amz-Executed-Version", version));
        long t0 = System.nanoTime();
        String payload = c.body.isBlank() ? "{}" : c.body;
        try {
            JSON.readTree(payload);
        } catch (JsonProcessingException e) {
            throw new AwsError(400, "InvalidRequestContentException", "Could not parse request body into json: " + e.getOriginalMessage());
        }
        lambdaInvocations.add(new LambdaInvocation(c.requestId, m.group(1), version, type, payload, c.accessKeyId));
        if (type.equals("Event")) return new Resp(202, "application/json", new byte[0], Map.of());
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Amz-Executed-Version", version);
        // The Tail log is made up here from the request itself, with a fixed 128 MB memory size,
        // whereas Lambda returns the last 4 KB of the function's real log output.
        if (logType.equals("Tail")) {
            double ms = (System.nanoTime() - t0) / 1e6;
            String logs = "START RequestId: " + c.requestId + " Version: " + version + "\n"
                    + Instant.now() + "\t" + c.requestId + "\tINFO\tfunction " + m.group(1) + " returns its input of " + payload.length() + " characters\n"
                    + "END RequestId: " + c.requestId + "\n"
                    + String.format("REPORT RequestId: %s\tDuration: %.2f ms\tBilled Duration: %d ms\tMemory Size: 128 MB\tMax Memory Used: %d MB\t%n",
                    c.requestId, ms, (long) Math.ceil(ms), 40 + payload.length() / (1024 * 1024));
            headers.put("X-Amz-Log-Result", Base64.getEncoder().encodeToString(logs.getBytes(StandardCharsets.UTF_8)));
        }
        return new Resp(200, "application/json", payload.getBytes(StandardCharsets.UTF_8), headers);
    }

    // ---- Step Functions (JSON 1.0) ----
    private Resp stepFunctions(Call c) {
        // Any well-formed state machine ARN is accepted and no states run. StartExecution leaves a
        // record in RUNNING with output equal to input, and StartSyncExecution at once reports
        // SUCCEEDED with the input as output. Step Functions instead answers
        // StateMachineDoesNotExist for an unknown machine, runs its states, and serves
        // StartSyncExecution only for Express state machines.
        boolean sync = c.operation.equals("StartSyncExecution");
        if (!sync && !c.operation.equals("StartExecution")) throw new AwsError(400, "UnknownOperationException", "Not served: " + c.operation);
        ObjectNode in = c.json();
        String smArn = text(in, "stateMachineArn"), name = text(in, "name"), input = text(in, "input");
        c.note("stateMachineArn", smArn).note("name", name).note("host", c.header("Host"));
        if (smArn == null) throw new AwsError(400, "ValidationException", "Value null at 'stateMachineArn' failed to satisfy constraint: Member must not be null");
        Matcher m = STATE_MACHINE.matcher(smArn);
        if (!m.matches()) throw new AwsError(400, "InvalidArn", "Invalid Arn: '" + smArn + "' is not a state machine ARN");
        if (name != null && !EXECUTION_NAME.matcher(name).matches()) throw new AwsError(400, "InvalidName", "Invalid Name: '" + name + "'");
        if (input == null) input = "{}";
        if (!isJson(input)) throw new AwsError(400, "InvalidExecutionInput", "Invalid State Machine Execution Input: '" + input + "' is not JSON");
        String execName = name != null ? name : UUID.randomUUID().toString();
        String base = "arn:" + m.group(1) + ":states:" + m.group(2) + ":" + m.group(3) + ":";
        Instant start = Instant.now();
        ObjectNode out = JSON.createObjectNode();
        if (!sync) {
            String arn = base + "execution:" + m.group(4) + ":" + execName;
            SfnExecution e;
            synchronized (sfnExecutions) {
                e = sfnExecutions.get(arn);
                if (e != null && !e.input().equals(input)) throw new AwsError(400, "ExecutionAlreadyExists", "Execution Already Exists: '" + arn + "'");
                if (e == null) sfnExecutions.put(arn, e = new SfnExecution(arn, smArn, execName, input, input, "RUNNING", start, false, c.accessKeyId));
            }
            c.note("executionArn", arn);
            return json(c, out.put("executionArn", arn).put("startDate", epochSeconds(e.startDate())));
        }
        String arn = base + "express:" + m.group(4) + ":" + execName + ":" + UUID.randomUUID();
        Instant stop = Instant.now();
        sfnExecutions.put(arn, new SfnExecution(arn, smArn, execName, input, input, "SUCCEEDED", start, true, c.accessKeyId));
        c.note("executionArn", arn);
        out.put("executionArn", arn).put("stateMachineArn", smArn).put("name", execName)
                .put("startDate", epochSeconds(start)).put("stopDate", epochSeconds(stop)).put("status", "SUCCEEDED")
                .put("input", input).put("output", input);
        out.putObject("inputDetails").put("included", true);
        out.putObject("outputDetails").put("included", true);
        // Billing details are fixed at 64 MB and 100 ms here rather than measured from a run.
        out.putObject("billingDetails").put("billedMemoryUsedInMB", 64).put("billedDurationInMilliseconds", 100);
        return json(c, out);
    }

    // ---- EventBridge / CloudWatch Events (JSON 1.1) ----
    private Resp putEvents(Call c) {
        // Accepted entries are only recorded for tests and reach no rule or target. The 256 KB
        // limit that EventBridge sets on the total size of a PutEvents request is not checked
        // here.
        if (!c.operation.equals("PutEvents")) throw new AwsError(400, "UnknownOperationException", "Not served: " + c.operation);
        JsonNode entries = c.json().get("Entries");
        if (entries == null || !entries.isArray() || entries.isEmpty() || entries.size() > 10) {
            throw new AwsError(400, "ValidationException", "Entries must hold 1 to 10 entries");
        }
        ObjectNode out = JSON.createObjectNode();
        ArrayNode results = out.putArray("Entries");
        int failed = 0;
        for (JsonNode e : entries) {
            String source = text(e, "Source"), detailType = text(e, "DetailType"), detail = text(e, "Detail");
            String bus = text(e, "EventBusName") == null ? "default" : text(e, "EventBusName");
            String problem = blank(source) ? "Parameter Source is not valid. Reason: Source is a required argument."
                    : blank(detailType) ? "Parameter DetailType is not valid. Reason: DetailType is a required argument."
                    : blank(detail) ? "Parameter Detail is not valid. Reason: Detail is a required argument." : null;
            ObjectNode r = results.addObject();
            if (problem != null || !isJsonObject(detail)) {
                failed++;
                r.put("ErrorCode", problem != null ? "InvalidArgument" : "MalformedDetail").put("ErrorMessage", problem != null ? problem : "Detail is malformed.");
                continue;
            }
            String id = UUID.randomUUID().toString();
            List<String> resources = new ArrayList<>();
            if (e.get("Resources") != null) e.get("Resources").forEach(x -> resources.add(x.asText()));
            events.add(new Event(id, bus, source, detailType, detail, List.copyOf(resources), c.accessKeyId));
            r.put("EventId", id);
        }
        c.note("entries", entries.size()).note("failed", failed);
        return json(c, out.put("FailedEntryCount", failed));
    }

    // ---- Systems Manager (JSON 1.1) ----
    private Resp ssm(Call c) {
        ObjectNode in = c.json(), out = JSON.createObjectNode();
        switch (c.operation) {
            case "PutParameter" -> {
                String name = text(in, "Name"), value = text(in, "Value"), type = text(in, "Type"), tier = text(in, "Tier");
                c.note("name", name).note("type", type).note("overwrite", in.path("Overwrite").asBoolean(false));
                if (name == null || value == null) throw new AwsError(400, "ValidationException", "Name and Value are required");
                // Intelligent-Tiering always becomes Standard here, whereas SSM picks Advanced
                // when the parameter needs it, for example for a value over 4 KB. The value size
                // limits of each tier are not checked either.
                tier = tier == null || tier.equals("Intelligent-Tiering") ? "Standard" : tier;
                if (!Set.of("Standard", "Advanced").contains(tier)) throw new AwsError(400, "ValidationException", "Invalid tier " + tier);
                SsmParameter p = storeParameter(name, type, value, in.path("Overwrite").asBoolean(false), tier,
                        text(in, "DataType") == null ? "text" : text(in, "DataType"), c.partition(), c.region, c.account);
                c.note("version", p.version());
                return json(c, out.put("Version", p.version()).put("Tier", p.tier()));
            }
            case "GetParameter" -> {
                String ref = text(in, "Name");
                boolean decrypt = in.path("WithDecryption").asBoolean(false);
                c.note("name", ref).note("withDecryption", decrypt);
                if (ref == null) throw new AwsError(400, "ValidationException", "Name is required");
                String name = ref, selector = null;
                if (name.startsWith("arn:")) {
                    int i = name.indexOf(":parameter/");
                    if (i < 0) throw new AwsError(400, "ValidationException", "Invalid parameter ARN " + ref);
                    name = name.substring(i + ":parameter/".length());
                    synchronized (ssm) { if (ssm.containsKey("/" + name.split(":")[0])) name = "/" + name; }
                }
                if (name.contains(":")) { selector = name.substring(name.indexOf(':')); name = name.substring(0, name.indexOf(':')); }
                SsmParameter p;
                synchronized (ssm) {
                    List<SsmParameter> versions = ssm.get(name);
                    if (versions == null) throw new AwsError(400, "ParameterNotFound", "Parameter " + ref + " not found.");
                    p = versions.get(versions.size() - 1);
                    if (selector != null) {
                        String v = selector.substring(1);
                        // Only numeric version selectors are served. A label selector such as
                        // name:prod always fails here with ParameterVersionLabelNotFound, whereas
                        // SSM resolves labels attached to a version.
                        if (!v.matches("\\d{1,9}")) throw new AwsError(400, "ParameterVersionLabelNotFound", "Label " + v + " not found for " + name);
                        if (Integer.parseInt(v) < 1 || Integer.parseInt(v) > versions.size()) throw new AwsError(400, "ParameterVersionNotFound", "Version " + v + " of " + name + " not found");
                        p = versions.get(Integer.parseInt(v) - 1);
                    }
                }
                // Without WithDecryption, a SecureString comes back as Base64 of the plain value
                // with a prefix. SSM instead returns KMS ciphertext.
                String value = p.type().equals("SecureString") && !decrypt
                        ? Base64.getEncoder().encodeToString(("sealed:" + p.value()).getBytes(StandardCharsets.UTF_8)) : p.value();
                ObjectNode o = out.putObject("Parameter").put("Name", p.name()).put("Type", p.type()).put("Value", value)
                        .put("Version", p.version()).put("LastModifiedDate", epochSeconds(p.lastModifiedDate())).put("ARN", p.arn()).put("DataType", p.dataType());
                if (selector != null) o.put("Selector", selector);
                c.note("version", p.version());
                return json(c, out);
            }
            case "StartAutomationExecution" -> {
                // The document name is not looked up and no automation runs; the call is only
                // recorded. SSM answers InvalidDocument for a document that does not exist.
                String doc = text(in, "DocumentName");
                c.note("document", doc);
                if (blank(doc)) throw new AwsError(400, "ValidationException", "DocumentName is required");
                Map<String, List<String>> params = new LinkedHashMap<>();
                in.path("Parameters").fields().forEachRemaining(f -> {
                    List<String> vs = new ArrayList<>();
                    f.getValue().forEach(v -> vs.add(v.asText()));
                    params.put(f.getKey(), List.copyOf(vs));
                });
                String id = UUID.randomUUID().toString();
                automations.add(new AutomationExecution(id, doc, text(in, "DocumentVersion"), Collections.unmodifiableMap(params), c.accessKeyId));
                c.note("parameters", params).note("automationExecutionId", id);
                return json(c, out.put("AutomationExecutionId", id));
            }
            default -> throw new AwsError(400, "UnknownOperationException", "Not served: " + c.operation);
        }
    }

    private SsmParameter storeParameter(String name, String type, String value, boolean overwrite, String tier, String dataType,
                                        String partition, String region, String account) {
        if (!PARAMETER_NAME.matcher(name).matches()) throw new AwsError(400, "ValidationException", "Parameter name " + name + " has characters that are not allowed");
        if (name.contains("/") && !name.startsWith("/")) throw new AwsError(400, "ValidationException", "Parameter name must be a fully qualified name.");
        if (name.replaceFirst("^/", "").toLowerCase().matches("(aws|ssm).*")) throw new AwsError(400, "ValidationException", "Parameter names may not begin with aws or ssm");
        if (type != null && !Set.of("String", "StringList", "SecureString").contains(type)) throw new AwsError(400, "ValidationException", "Invalid type " + type);
        synchronized (ssm) {
            List<SsmParameter> versions = ssm.get(name);
            if (versions != null && !overwrite) throw new AwsError(400, "ParameterAlreadyExists", "The parameter already exists. To overwrite this value, set the overwrite option in the request to true.");
            if (versions == null && type == null) throw new AwsError(400, "ValidationException", "A parameter type is required when you create a parameter.");
            String t = type != null ? type : versions.get(versions.size() - 1).type();
            String arn = "arn:" + partition + ":ssm:" + region + ":" + account + ":parameter/" + name.replaceFirst("^/", "");
            SsmParameter p = new SsmParameter(name, t, value, versions == null ? 1 : versions.size() + 1, Instant.now(), tier, dataType, arn);
            ssm.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
            return p;
        }
    }

    // ---- SNS Publish (query protocol, XML) ----
    private Resp snsPublish(Call c) {
        // Any well-formed topic or target ARN is accepted and nothing is delivered to subscribers,
        // whereas SNS answers NotFound for a topic that does not exist. A PhoneNumber is taken
        // without checking its format.
        if (!c.operation.equals("Publish")) throw new AwsError(400, "InvalidAction", "Could not find operation " + c.operation);
        Map<String, String> p = c.params;
        String topic = p.get("TopicArn"), target = p.get("TargetArn"), phone = p.get("PhoneNumber");
        String message = p.get("Message"), subject = p.get("Subject"), structure = p.get("MessageStructure");
        String dest = topic != null ? topic : target != null ? target : phone;
        c.note("target", dest).note("subject", subject);
        if (dest == null) throw new AwsError(400, "InvalidParameter", "Invalid parameter: TopicArn or TargetArn Reason: no value for required parameter");
        if (topic != null && !TOPIC.matcher(topic).matches()) throw new AwsError(400, "InvalidParameter", "Invalid parameter: TopicArn");
        if (topic == null && target != null && !TARGET.matcher(target).matches()) throw new AwsError(400, "InvalidParameter", "Invalid parameter: TargetArn");
        if (message == null) throw new AwsError(400, "InvalidParameter", "Invalid parameter: Message Reason: no value for required parameter");
        if (message.isEmpty()) throw new AwsError(400, "InvalidParameter", "Invalid parameter: Empty message");
        if (message.getBytes(StandardCharsets.UTF_8).length > 256 * 1024) throw new AwsError(400, "InvalidParameter", "Invalid parameter: Message too long");
        if (subject != null && (subject.isEmpty() || subject.length() > 100 || !subject.matches("[\\x20-\\x7e]+"))) {
            throw new AwsError(400, "InvalidParameter", "Invalid parameter: Subject must be 1 to 100 printable ASCII characters without line breaks");
        }
        if (structure != null) {
            if (!structure.equals("json")) throw new AwsError(400, "InvalidParameter", "Invalid parameter: MessageStructure");
            JsonNode n = parseOrNull(message);
            if (!(n instanceof ObjectNode)) throw new AwsError(400, "InvalidParameter", "Invalid parameter: Message Structure - JSON message body failed to parse");
            if (!n.path("default").isTextual()) throw new AwsError(400, "InvalidParameter", "Invalid parameter: Message Structure - No default entry in JSON message body");
        }
        boolean fifo = topic != null && topic.endsWith(".fifo");
        if (fifo && p.get("MessageGroupId") == null) throw new AwsError(400, "InvalidParameter", "Invalid parameter: The MessageGroupId parameter is required for FIFO topics");
        Map<String, String> attributes = new TreeMap<>();
        for (int i = 1; p.containsKey("MessageAttributes.entry." + i + ".Name"); i++) {
            String k = "MessageAttributes.entry." + i + ".";
            if (p.get(k + "Value.DataType") == null) throw new AwsError(400, "InvalidParameterValue", "The message attribute '" + p.get(k + "Name") + "' must contain a non-empty data type");
            attributes.put(p.get(k + "Name"), p.getOrDefault(k + "Value.StringValue", p.get(k + "Value.BinaryValue")));
        }
        String id = UUID.randomUUID().toString();
        snsMessages.computeIfAbsent(dest, k -> new CopyOnWriteArrayList<>())
                .add(new SnsMessage(id, dest, subject, message, structure, Collections.unmodifiableMap(attributes), c.accessKeyId));
        c.note("messageId", id);
        // The FIFO sequence number here is just the count of messages recorded for that
        // destination, zero-padded to 20 digits, so it starts over after reset. SNS assigns its
        // own sequence numbers.
        String seq = fifo ? "<SequenceNumber>" + String.format("%020d", snsMessages.get(dest).size()) + "</SequenceNumber>" : "";
        return xmlResult(c, "<MessageId>" + id + "</MessageId>" + seq);
    }

    // ---- STS AssumeRole (query protocol, XML) ----
    private Resp assumeRole(Call c) {
        // Any role ARN that fits the pattern is assumed without a trust policy check, and a
        // DurationSeconds of up to 43200 is always allowed. STS answers AccessDenied when the
        // role's trust policy does not allow the caller, and it caps the duration at the role's
        // maximum session duration.
        if (!c.operation.equals("AssumeRole")) throw new AwsError(400, "InvalidAction", "Could not find operation " + c.operation);
        String roleArn = c.params.get("RoleArn"), session = c.params.get("RoleSessionName"), duration = c.params.getOrDefault("DurationSeconds", "3600");
        c.note("roleArn", roleArn).note("roleSessionName", session).note("durationSeconds", duration);
        if (roleArn == null || session == null) throw new AwsError(400, "ValidationError", "RoleArn and RoleSessionName are required");
        Matcher m = ROLE.matcher(roleArn);
        if (!m.matches()) throw new AwsError(400, "ValidationError", "Value '" + roleArn + "' at 'roleArn' is not a valid role ARN");
        if (!SESSION_NAME.matcher(session).matches()) throw new AwsError(400, "ValidationError", "Value '" + session + "' at 'roleSessionName' failed to satisfy constraint: Member must satisfy regular expression pattern: [\\w+=,.@-]{2,64}");
        long seconds = duration.matches("\\d{1,6}") ? Long.parseLong(duration) : -1;
        if (seconds < 900 || seconds > 43200) throw new AwsError(400, "ValidationError", "Value '" + duration + "' at 'durationSeconds' must be between 900 and 43200");
        Credentials cr = issueCredentials(m.group(1), Duration.ofSeconds(seconds));
        String assumedArn = "arn:" + c.partition() + ":sts::" + m.group(1) + ":assumed-role/" + m.group(2) + "/" + session;
        String roleId = "AROA" + randomId(17) + ":" + session;
        assumedRoles.add(new AssumedRole(roleArn, session, assumedArn, cr, c.accessKeyId));
        c.note("issued", cr.accessKeyId());
        return xmlResult(c, "<Credentials><AccessKeyId>" + cr.accessKeyId() + "</AccessKeyId><SecretAccessKey>" + xml(cr.secretAccessKey())
                + "</SecretAccessKey><SessionToken>" + xml(cr.sessionToken()) + "</SessionToken><Expiration>" + cr.expiration()
                + "</Expiration></Credentials><AssumedRoleUser><AssumedRoleId>" + xml(roleId) + "</AssumedRoleId><Arn>" + xml(assumedArn)
                + "</Arn></AssumedRoleUser>");
    }

    // ---- EC2 instance metadata (IMDSv2; no signature) ----
    private void imds(HttpExchange ex) throws IOException {
        // A GET without a valid token gets 401 here, so only IMDSv2 works. EC2 also serves
        // token-less IMDSv1 requests unless the instance is set to require tokens.
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Resp r;
        Instant now = Instant.now();
        if (path.equals("/latest/api/token")) {
            String ttl = ex.getRequestHeaders().getFirst("x-aws-ec2-metadata-token-ttl-seconds");
            int seconds = ttl != null && ttl.matches("\\d{1,5}") ? Integer.parseInt(ttl) : -1;
            if (!method.equals("PUT")) r = new Resp(405, "text/plain", "Method Not Allowed");
            else if (seconds < 1 || seconds > 21600) r = new Resp(400, "text/plain", "Bad Request: token TTL must be 1..21600 seconds");
            else {
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(42));
                imdsTokens.put(token, now.plusSeconds(seconds));
                r = new Resp(200, "text/plain", token.getBytes(StandardCharsets.UTF_8), Map.of("x-aws-ec2-metadata-token-ttl-seconds", ttl));
            }
        } else if (!method.equals("GET")) {
            r = new Resp(405, "text/plain", "Method Not Allowed");
        } else {
            Instant valid = imdsTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("x-aws-ec2-metadata-token")));
            r = valid == null || valid.isBefore(now) ? new Resp(401, "text/plain", "Unauthorized") : imdsGet(path, now);
        }
        log("imds " + method + " " + path + " -> " + r.status());
        send(ex, r, "-");
    }

    private Resp imdsGet(String path, Instant now) {
        ObjectNode o = JSON.createObjectNode();
        switch (path) {
            case "/latest/meta-data/instance-id": return new Resp(200, "text/plain", instanceId);
            case "/latest/meta-data/placement/region": return new Resp(200, "text/plain", INSTANCE_REGION);
            case "/latest/meta-data/placement/availability-zone": return new Resp(200, "text/plain", INSTANCE_REGION + "a");
            case "/latest/meta-data/iam/security-credentials":
            case CREDS_PATH: return new Resp(200, "text/plain", INSTANCE_ROLE);
            case "/latest/dynamic/instance-identity/document":
                // The identity document carries a fixed instance type and private IP, and fewer
                // fields than the document EC2 serves.
                o.put("accountId", INSTANCE_ACCOUNT).put("availabilityZone", INSTANCE_REGION + "a").put("instanceId", instanceId)
                        .put("instanceType", "t3.medium").put("privateIp", "127.0.0.1").put("region", INSTANCE_REGION).put("version", "2017-09-30");
                return new Resp(200, "text/plain", bytes(o), Map.of());
            default:
                if (!path.equals(CREDS_PATH + INSTANCE_ROLE)) return new Resp(404, "text/plain", "Not Found");
                // Every request for the role's credentials issues a new set valid for 6 hours,
                // whereas EC2 keeps handing out the same credentials until it rotates them.
                Credentials c = issueCredentials(INSTANCE_ACCOUNT, Duration.ofHours(6));
                o.put("Code", "Success").put("LastUpdated", now.truncatedTo(ChronoUnit.SECONDS).toString()).put("Type", "AWS-HMAC")
                        .put("AccessKeyId", c.accessKeyId()).put("SecretAccessKey", c.secretAccessKey()).put("Token", c.sessionToken())
                        .put("Expiration", c.expiration().toString());
                return new Resp(200, "text/plain", bytes(o), Map.of());
        }
    }

    // ---- helpers ----
    private static List<String> readQueueNames(Path file) throws IOException {
        for (Path p : file != null ? List.of(file) : List.of(Path.of("stubs/sqs-queues.txt"), Path.of("sqs-queues.txt"))) {
            if (Files.isRegularFile(p)) {
                return Files.readAllLines(p).stream().map(String::strip).filter(s -> !s.isEmpty() && !s.startsWith("#")).toList();
            }
        }
        if (file != null) throw new IOException("No queue list at " + file.toAbsolutePath());
        LOG.warn("No stubs/sqs-queues.txt or sqs-queues.txt in {}; no SQS queues created", Path.of("").toAbsolutePath());
        return List.of();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    private static String headerOr(Call c, String name, String dflt) { String v = c.header(name); return v == null || v.isEmpty() ? dflt : v; }
    private static String text(JsonNode n, String field) { JsonNode v = n.get(field); return v == null || v.isNull() ? null : v.asText(); }
    private static boolean blank(String s) { return s == null || s.isBlank(); }
    private static JsonNode parseOrNull(String s) {
        try { JsonNode n = JSON.readTree(s); return n == null || n.isMissingNode() ? null : n; } catch (JsonProcessingException e) { return null; }
    }
    private static boolean isJson(String s) { return parseOrNull(s) != null; }
    private static boolean isJsonObject(String s) { return parseOrNull(s) instanceof ObjectNode; }
    private static BigDecimal epochSeconds(Instant i) { return BigDecimal.valueOf(i.toEpochMilli(), 3); }
    private static byte[] bytes(JsonNode n) {
        try { return JSON.writeValueAsBytes(n); } catch (JsonProcessingException e) { throw new IllegalStateException(e); }
    }
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    private static byte[] randomBytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }
    private static String randomId(int n) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }
}
