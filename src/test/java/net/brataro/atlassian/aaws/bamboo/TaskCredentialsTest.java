/*
 * Runs Lambda invocations under each credential source and checks the recorded AWS calls and the
 * role behind each invocation. A connector named by a build variable is resolved on every build.
 * The agents' source either uses the instance metadata credentials directly or assumes a
 * configured role, with a session name built from the agent id and the instance id. Each instance
 * makes its function name unique with System.nanoTime, so its invocations can be told apart from
 * other tests' invocations.
 */
package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.TaskPages.form;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lambdaTemplate;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lastLine;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.log;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

/** Where a build's AWS credentials come from: a connector (also one named by a variable) or the agents' instance profile, with or without a role. */
class TaskCredentialsTest {
    /**
     * Prefix of the last log line whenever credentials can't be obtained; the reason follows it.
     */
    private static final String CREDENTIALS_ERROR = "ERROR Failed to retrieve session credentials due to Identity Federation for AWS error: ";
    /**
     * Prefix of a recorded metadata request for the instance role's credentials.
     */
    private static final String METADATA_CREDENTIALS = "imds GET /latest/meta-data/iam/security-credentials/" + AwsStandIn.INSTANCE_ROLE;

    private final TaskPages pages = new TaskPages();
    private final String function = "credentials-" + System.nanoTime();

    @BeforeEach
    void licence() {
        pages.licensed(true);
    }

    @AfterEach
    void noLicence() {
        pages.licensed(false);
    }

    /**
     * Action, template and region are fixed; the varargs add only the credential fields.
     */
    private long saveTask(String... credentials) throws Exception {
        Map<String, String> task = form("resourceAction", "lambda:Invoke", "parametersTemplate", lambdaTemplate(function, "{}"), "resourceRegion", "us-east-1");
        task.putAll(form(credentials));
        return pages.save(task);
    }

    /**
     * Runs with alternating variable name and value pairs and asserts the build's state before
     * returning the build.
     */
    private JsonNode run(long id, String state, String... variables) throws Exception {
        JsonNode build = pages.run(id, variables);
        assertEquals(state, build.path("state").asText(), build.toString());
        return build;
    }

    /**
     * Counts recorded AWS calls with the given prefix; the tests compare counts taken before and
     * after a build to isolate that build's calls.
     */
    private long calls(String prefix) {
        return pages.host.aws().calls().stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Test
    void aConnectorVariableIsResolvedFromTheBuildsVariablesOrItsErrorEndsTheBuild() throws Exception {
        long id = saveTask("awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY",
                "awsConnectorIdVariable", "${bamboo.aws.connector}");

        // The invocation's access key maps back to the role of connector 2.
        run(id, "SUCCESS", "aws.connector", "2");
        assertEquals("arn:aws:iam::222222222222:role/aaws-deploy", pages.roleOf(pages.invocationOf(function).callerAccessKeyId()).roleArn());

        // Without the variable the reference stays unresolved, and with an unknown id the lookup
        // fails; either way the build ends in ERROR.
        assertEquals(CREDENTIALS_ERROR + "Could not resolve variable '{bamboo.aws.connector}', please review your Connector variable configuration",
                lastLine(run(id, "ERROR")));
        assertEquals(CREDENTIALS_ERROR + "Unknown connector id 7", lastLine(run(id, "ERROR", "aws.connector", "7")));
        pages.invocationOf(function); // still the one invocation: the failed builds called nothing
    }

    @Test
    void withoutARoleTheAgentUsesTheInstanceMetadataCredentials() throws Exception {
        long id = saveTask("awsCredentialsSource", "IAM_ROLE_AGENTS");
        // Baselines taken before the build.
        long assumed = calls("sts "), metadata = calls(METADATA_CREDENTIALS);

        JsonNode build = run(id, "SUCCESS", "agentId", "131073");

        assertTrue(log(build).contains("Using session credentials provided by IAM Role EC2 (Agent)."), log(build).toString());
        // No new STS call and at least one more metadata call: the instance credentials are used
        // unchanged, so the key maps to no assumed role.
        assertEquals(assumed, calls("sts "));
        assertTrue(calls(METADATA_CREDENTIALS) > metadata);
        assertNull(pages.roleOf(pages.invocationOf(function).callerAccessKeyId()));
    }

    @Test
    void withARoleTheAgentAssumesItAsAgentIdAtInstanceIdReadingTheFlagVariables() throws Exception {
        String roleArn = "arn:aws:iam::333333333333:role/release-publisher";
        long id = saveTask("awsCredentialsSource", "IAM_ROLE_AGENTS", "awsIamRoleAgentsArn", roleArn);

        // maxErrorRetry is read from the custom.aws namespaced variable and the session duration
        // from the flag variable, 900 seconds here.
        JsonNode build = run(id, "SUCCESS", "agentId", "131073", "custom.aws.maxErrorRetry", "2", "brataro.flags.roleSessionDurationSecondsDefault", "900");

        // The session name has the form agentId@instanceId, here 131073@ followed by the host's
        // instance id.
        String sessionName = "131073@" + pages.host.aws().instanceId();
        AwsStandIn.AssumedRole role = pages.roleOf(pages.invocationOf(function).callerAccessKeyId());
        assertEquals(roleArn, role.roleArn());
        assertEquals(sessionName, role.roleSessionName());
        // Exactly one AssumeRole call carries this ARN, this session name, a duration of 900 and
        // the issued key, which ties the invocation to that call.
        assertEquals(1, calls("sts AssumeRole roleArn=" + roleArn + " roleSessionName=" + sessionName + " durationSeconds=900 issued="
                + role.credentials().accessKeyId() + " "), pages.host.aws().calls().toString());
        assertTrue(log(build).contains("Setting maxErrorRetry=2"), log(build).toString());
        assertTrue(log(build).contains("Using assume role session credentials provided by IAM Role EC2 (Agent), with role session name: " + sessionName),
                log(build).toString());
    }
}
