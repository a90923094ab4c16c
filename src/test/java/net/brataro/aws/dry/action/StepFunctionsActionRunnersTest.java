/*
 * Tests STEPFUNCTIONS_START and STEPFUNCTIONS_START_SYNC with the same startTemplate: both record
 * one execution in AwsStandIn and return its ARN as the legacy default result, but only the sync
 * action returns the execution output, as response payload and in the response object. The sync
 * flag recorded for each execution shows which start call the runner made.
 */
package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;

import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

class StepFunctionsActionRunnersTest extends AwsStandInTestSupport {

    /**
     * Builds the start request: the state machine ARN in ACCOUNT and us-east-1, the execution
     * name, and the input escaped into a JSON string, so {"version": "1.2.3"} becomes the string
     * value {\"version\": \"1.2.3\"}.
     */
    private static String startTemplate(String stateMachine, String name, String input) {
        return "{\"stateMachineArn\": \"arn:aws:states:us-east-1:" + ACCOUNT + ":stateMachine:" + stateMachine + "\","
                + " \"name\": \"" + name + "\", \"input\": \"" + input.replace("\"", "\\\"") + "\"}";
    }

    @Test
    void startReturnsTheExecutionArnInTheEnvelope() throws Exception {
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.STEPFUNCTIONS_START,
                startTemplate("release", "release-PROJ-PLAN-42", "{\"version\": \"1.2.3\"}"));

        List<AwsStandIn.SfnExecution> executions = standIn.sfnExecutions();
        assertEquals(1, executions.size());
        AwsStandIn.SfnExecution execution = executions.get(0);
        assertEquals("release-PROJ-PLAN-42", execution.name());
        assertEquals("{\"version\": \"1.2.3\"}", execution.input());
        // The plain start action must use the non-sync start, recorded as sync false.
        assertFalse(execution.sync());
        assertEquals(instanceAccessKeyId(), execution.callerAccessKeyId());

        assertEquals(execution.executionArn(), envelope.getLegacyDefaultResult());
        JsonNode response = responseObject(envelope);
        assertEquals(execution.executionArn(), response.path("executionArn").asText());
        // startDate must be written as a JSON number, not a formatted date string.
        assertTrue(response.path("startDate").isNumber());
        assertNull(envelope.getResponsePayload(), "a started execution has no output yet");
    }

    @Test
    void startSyncReturnsTheExecutionOutputInTheEnvelope() throws Exception {
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.STEPFUNCTIONS_START_SYNC,
                startTemplate("smoke-test", "smoke-PROJ-PLAN-42", "{\"url\": \"https://staging.example.com\"}"));

        List<AwsStandIn.SfnExecution> executions = standIn.sfnExecutions();
        assertEquals(1, executions.size());
        AwsStandIn.SfnExecution execution = executions.get(0);
        assertTrue(execution.sync());
        assertEquals("smoke-PROJ-PLAN-42", execution.name());
        assertEquals(instanceAccessKeyId(), execution.callerAccessKeyId());

        assertEquals(execution.executionArn(), envelope.getLegacyDefaultResult());
        // For a sync run the finished execution's output becomes the response payload, and the
        // response status must be SUCCEEDED.
        assertEquals(execution.output(), envelope.getResponsePayload());
        JsonNode response = responseObject(envelope);
        assertEquals(execution.executionArn(), response.path("executionArn").asText());
        assertEquals("SUCCEEDED", response.path("status").asText());
        assertEquals(execution.output(), response.path("output").asText());
    }
}
