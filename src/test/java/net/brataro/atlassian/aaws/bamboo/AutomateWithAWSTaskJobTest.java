package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.TaskPages.JSON;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.form;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lambdaTemplate;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.log;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.variables;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

/** The build task's job through the host: a task saved on the task page, run as a build, its log, state and variables read. */
class AutomateWithAWSTaskJobTest {
    private final TaskPages pages = new TaskPages();

    /**
     * Resetting after every test means each one starts unlicensed whatever the previous test did,
     * even if it failed midway.
     */
    @AfterEach
    void noLicence() {
        pages.licensed(false);
    }

    /**
     * Saves a Lambda invoke task using connector 1's credentials and writing its outputs as result
     * variables under custom.deploy; the payload puts the plan key in quotes and the build number
     * bare, so the build number reaches the function as a JSON int.
     */
    private long saveLambdaTask(String function) throws Exception {
        return pages.save(form("resourceAction", "lambda:Invoke",
                "parametersTemplate", lambdaTemplate(function, "{\"plan\": \"${bamboo.planKey}\", \"build\": ${bamboo.buildNumber}}"),
                "awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "1", "resourceRegion", "eu-west-1",
                "variableScope", "RESULT", "variableNamespace", "custom.deploy"));
    }

    @Test
    void savedTaskRunsTheActionWithTheConnectorsCredentialsAndWritesTheResultVariables() throws Exception {
        String function = "job-" + System.nanoTime();
        long id = saveLambdaTask(function);
        // Saving works unlicensed, as the third test also shows; the licence matters only for the
        // run.
        pages.licensed(true);

        // The pair "planKey", "PROJ-PLAN" is the value the invocation payload's plan field is
        // checked against below.
        JsonNode build = pages.run(id, "planKey", "PROJ-PLAN");

        assertEquals("SUCCESS", build.path("state").asText(), build.toString());
        AwsStandIn.LambdaInvocation invocation = pages.invocationOf(function);
        assertEquals("PROJ-PLAN", JSON.readTree(invocation.payload()).path("plan").asText());
        assertTrue(JSON.readTree(invocation.payload()).path("build").isInt(), invocation.payload());
        // The server side asked the connector service, which assumed connector 1's role; the agent signed with that key.
        AwsStandIn.AssumedRole role = pages.roleOf(invocation.callerAccessKeyId());
        assertEquals("arn:aws:iam::111111111111:role/aaws-build", role.roleArn());
        assertEquals("ifaws-1", role.roleSessionName());

        // Outputs are named [namespace].automate.result.[name]: with namespace custom.deploy the
        // keys are responseJSON and responsePayload, in that order, and the payload variable must
        // equal exactly what the function received.
        Map<String, String> result = variables(build, "result");
        assertEquals(List.of("custom.deploy.automate.result.responseJSON", "custom.deploy.automate.result.responsePayload"), List.copyOf(result.keySet()));
        JsonNode response = JSON.readTree(result.get("custom.deploy.automate.result.responseJSON"));
        assertEquals(200, response.path("statusCode").asInt());
        assertEquals(invocation.requestId(), response.path("sdkResponseMetadata").path("requestId").asText());
        assertEquals(invocation.payload(), result.get("custom.deploy.automate.result.responsePayload"));
        // RESULT scope writes nothing into the local variables.
        assertTrue(variables(build, "local").isEmpty());
        assertTrue(log(build).containsAll(List.of("Using session credentials provided by Identity Federation for AWS app (connector ID: 1).",
                "Invoking AWS action: Invoke Lambda Function", "... bamboo.custom.deploy.automate.result.responsePayload: " + invocation.payload() + " (RESULT)")),
                log(build).toString());
    }

    @Test
    void aDecryptedParameterReachesTheResultVariablesButNotTheDebugLog() throws Exception {
        String name = "/builds/job-" + System.nanoTime() + "/token";
        pages.host.aws().putSsmParameter(name, "SecureString", "tok-9d41e7");
        long id = pages.save(form("resourceAction", "ssm:GetParameter", "parametersTemplate", "{\"Name\": \"" + name + "\", \"WithDecryption\": true}",
                "awsCredentialsSource", "IAM_ROLE_AGENTS", "resourceRegion", "us-east-1", "variableScope", "LOCAL", "variableNamespace", "custom.aws"));
        pages.licensed(true);
        // System.err is swapped only around the run and restored in finally, so the capture holds
        // just this build's debug output and a failing run does not leave stderr redirected for
        // later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream debugLog = new ByteArrayOutputStream();
        System.setErr(new PrintStream(debugLog, true, StandardCharsets.UTF_8));
        JsonNode build;
        try {
            build = pages.run(id);
        } finally {
            System.setErr(err);
        }

        assertEquals("tok-9d41e7", variables(build, "local").get("custom.aws.automate.result.responsePayload"), build.toString());
        // simplelogger.properties (test resources) turns the task's and the parameter get runner's debug log on
        String debug = debugLog.toString(StandardCharsets.UTF_8);
        assertTrue(debug.contains("Invoking AwsActionRunner"), debug);
        // The decrypted value must reach the local variable yet never appear in the captured debug
        // output.
        assertFalse(debug.contains("tok-9d41e7"), debug);
    }

    @Test
    void withoutALicenceTheBuildFailsWithTheLicenceErrorAndNoActionRuns() throws Exception {
        String function = "unlicensed-" + System.nanoTime();
        long id = saveLambdaTask(function);
        pages.licensed(false); // as the host's UPM answers: no licence
        // The task page shows the same unlicensed text before any run that the build log carries
        // below.
        assertTrue(pages.get("/tasks/new").contains("The automation-with-aws app is not licensed."));

        JsonNode build = pages.run(id, "planKey", "PROJ-PLAN");

        assertEquals("ERROR", build.path("state").asText());
        assertEquals(List.of("ERROR License error for 'Automation with AWS' plugin: The automation-with-aws app is not licensed."), log(build));
        assertTrue(pages.host.aws().lambdaInvocations().stream().noneMatch(i -> i.functionName().equals(function)));
        assertTrue(variables(build, "result").isEmpty() && variables(build, "local").isEmpty());
    }
}
