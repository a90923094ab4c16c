package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import stubs.aws.AwsStandIn;

/**
 * Runs action runners against the AWS stand-in, with credentials from its instance metadata as the
 * plug-in's agent gets them. Each test class gets its own stand-in; each test starts from a reset one.
 */
abstract class AwsStandInTestSupport {

    static final String REGION = AwsStandIn.INSTANCE_REGION;
    static final String ACCOUNT = AwsStandIn.INSTANCE_ACCOUNT;
    static final ObjectMapper JSON = new ObjectMapper();

    static AwsStandIn standIn;
    static InstanceProfileCredentialsProvider credentials;

    @BeforeAll
    static void startStandIn() {
        standIn = AwsStandIn.start();
        standIn.setEndpointProperties();
        // Without async updates there is no background refresh thread, so credentials are fetched
        // only when resolveCredentials is called.
        credentials = InstanceProfileCredentialsProvider.builder().asyncCredentialUpdateEnabled(false).build();
    }

    @AfterAll
    static void stopStandIn() {
        credentials.close();
        standIn.clearEndpointProperties();
        standIn.stop();
    }

    @BeforeEach
    void resetStandIn() {
        standIn.reset();
    }

    static AwsActionModel model(AwsAction action, String region, String parametersTemplate) {
        AwsActionClientConfiguration clientConfiguration = new AwsActionClientConfiguration();
        clientConfiguration.setRegion(region);
        clientConfiguration.setCredentialsType(AwsActionCredentialsType.INSTANCE_PROFILE);
        AwsActionModel model = new AwsActionModel();
        model.setModelVersion(AwsActionModel.DEFAULT_MODEL_VERSION);
        model.setAction(action.getKey());
        model.setClientConfiguration(clientConfiguration);
        model.setParametersTemplate(parametersTemplate);
        return model;
    }

    /** Runs the action and checks that it leaves no connection to the stand-in open (each call's client is closed). */
    static String run(AwsActionModel model, Map<String, Object> variables, ActionRunnerResultFormat format) throws Exception {
        AwsActionRunner runner = AbstractAwsActionRunner.createAwsActionRunner(model, variables, credentials);
        runner.setResultFormat(format);
        // Resolving first means the metadata fetch has already happened before the snapshot is
        // taken. Its connection is then not counted as one the action left open.
        credentials.resolveCredentials();
        Set<String> before = openConnectionsToStandIn();
        String result = runner.run();
        Set<String> after = openConnectionsToStandIn();
        // Only connections that appeared during the run count. Connections already open before it
        // are ignored.
        after.removeAll(before);
        assertEquals(Set.of(), after, "connections left open by the action's client");
        return result;
    }

    /** Local ports of this machine's established connections to the stand-in's ports, from the kernel's socket tables. */
    private static Set<String> openConnectionsToStandIn() throws IOException {
        // The kernel tables give ports as four upper-case hex digits, for example port 8080 as
        // "1F90". This check only works on Linux.
        Set<String> ports = Set.of(String.format("%04X", standIn.port()), String.format("%04X", standIn.sqsPort()));
        Set<String> open = new HashSet<>();
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            for (String line : Files.readAllLines(Path.of(table))) {
                // Columns are: slot, local "addr:port", remote "addr:port", state; state 01 is
                // ESTABLISHED. The header row has no "01" state, so it never matches.
                String[] columns = line.trim().split("\\s+");
                if (columns[3].equals("01") && ports.contains(columns[2].substring(columns[2].indexOf(':') + 1))) {
                    // Keyed by the local address and port, so each connection counts once.
                    open.add(columns[1]);
                }
            }
        }
        return open;
    }

    static ActionResponseEnvelope runForEnvelope(AwsAction action, String parametersTemplate) throws Exception {
        String result = run(model(action, REGION, parametersTemplate), Map.of(), ActionRunnerResultFormat.RESPONSE_ENVELOPE_JSON);
        return AbstractAwsActionRunner.tryParseActionResponseEnvelope(result);
    }

    /** The envelope's response object, after checking the SDK v1-style status and request id every runner puts there. */
    static JsonNode responseObject(ActionResponseEnvelope envelope) throws IOException {
        // Every runner must report the status and request id in SDK v1 style. The SDK v2 names
        // sdkHttpResponse and responseMetadata must not appear.
        JsonNode response = JSON.readTree(envelope.getResponseObject());
        assertEquals(200, response.path("httpStatusCode").asInt(), envelope.getResponseObject());
        assertFalse(response.path("sdkResponseMetadata").path("requestId").asText().isBlank(), envelope.getResponseObject());
        assertFalse(response.has("sdkHttpResponse") || response.has("responseMetadata"), envelope.getResponseObject());
        return response;
    }

    /** The access key the instance profile handed out, which the stand-in records as the caller. */
    static String instanceAccessKeyId() {
        return credentials.resolveCredentials().accessKeyId();
    }

    static long callsTo(String service) {
        // The trailing space stops a service name from matching a longer one that starts with it.
        return standIn.calls().stream().filter(call -> call.startsWith(service + " ")).count();
    }
}
