/*
 * Tests three Systems Manager runners against the parameters and automation executions kept by
 * AwsStandIn: get reads a parameter seeded with putSsmParameter, while put and start-automation
 * create state that the test reads back. Each result is checked in the envelope's legacy default
 * result and response object. A missing parameter must surface the SDK's
 * ParameterNotFoundException, and a missing region must fail with a per-action message before any
 * ssm call.
 */
package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import stubs.aws.AwsStandIn;

class SystemsManagerActionRunnersTest extends AwsStandInTestSupport {

    @Test
    void getParameterReturnsTheValueAsPayload() throws Exception {
        // Seeds the parameter before the run; stored carries the version and ARN that AwsStandIn
        // assigned, which the response must echo.
        AwsStandIn.SsmParameter stored = standIn.putSsmParameter("/builds/PROJ-PLAN/last-good", "String", "41");

        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.SYSTEMSMANAGER_PARAMETER_GET, "{\"Name\": \"/builds/PROJ-PLAN/last-good\"}");

        // For get, the parameter value is both the response payload and the legacy default result.
        assertEquals("41", envelope.getResponsePayload());
        assertEquals("41", envelope.getLegacyDefaultResult());
        JsonNode parameter = responseObject(envelope).path("parameter");
        assertEquals(stored.name(), parameter.path("name").asText());
        assertEquals("41", parameter.path("value").asText());
        assertEquals(stored.version(), parameter.path("version").asLong());
        assertEquals(stored.arn(), parameter.path("arn").asText());
    }

    @Test
    void putParameterReturnsTheNewVersionInTheEnvelope() throws Exception {
        String name = "/builds/PROJ-PLAN/released-version";
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.SYSTEMSMANAGER_PARAMETER_PUT,
                "{\"Name\": \"" + name + "\", \"Value\": \"1.2.3\", \"Type\": \"String\", \"Overwrite\": true}");

        AwsStandIn.SsmParameter stored = standIn.ssmParameters().get(name);
        assertEquals("1.2.3", stored.value());
        assertEquals("String", stored.type());
        // The ARN holds ACCOUNT and us-east-1, so the put went to the instance's account and the
        // action's region; the name starts with a slash, so it follows "parameter" directly.
        assertEquals("arn:aws:ssm:us-east-1:" + ACCOUNT + ":parameter" + name, stored.arn(), "put with the instance's account and region");

        // For put, the legacy default result is the new version number as text.
        assertEquals(String.valueOf(stored.version()), envelope.getLegacyDefaultResult());
        JsonNode response = responseObject(envelope);
        assertEquals(stored.version(), response.path("version").asLong());
        assertEquals(stored.tier(), response.path("tier").asText());
        assertNull(envelope.getResponsePayload());
    }

    @Test
    void startAutomationExecutionReturnsTheExecutionIdInTheEnvelope() throws Exception {
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.SYSTEMSMANAGER_AUTOMATION_EXECUTION_START,
                "{\"DocumentName\": \"AWS-RestartEC2Instance\", \"Parameters\": {\"InstanceId\": [\"i-0123456789abcdef0\"]}}");

        List<AwsStandIn.AutomationExecution> executions = standIn.automationExecutions();
        assertEquals(1, executions.size());
        AwsStandIn.AutomationExecution execution = executions.get(0);
        assertEquals("AWS-RestartEC2Instance", execution.documentName());
        // The Parameters map of string lists must reach AwsStandIn unchanged.
        assertEquals(Map.of("InstanceId", List.of("i-0123456789abcdef0")), execution.parameters());
        assertEquals(instanceAccessKeyId(), execution.callerAccessKeyId());

        assertEquals(execution.automationExecutionId(), envelope.getLegacyDefaultResult());
        assertEquals(execution.automationExecutionId(), responseObject(envelope).path("automationExecutionId").asText());
        assertNull(envelope.getResponsePayload());
    }

    @Test
    void getOfUnknownParameterFails() {
        // assertThrows accepts ParameterNotFoundException or a subtype; an exception of any other
        // type wrapped around it would fail the test.
        assertThrows(ParameterNotFoundException.class,
                () -> runForEnvelope(AwsAction.SYSTEMSMANAGER_PARAMETER_GET, "{\"Name\": \"/builds/PROJ-PLAN/never-put\"}"));
    }

    /**
     * Each row gives the action key, a minimal template and the start of the expected message; the
     * rows are split on '|' because the templates contain commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "ssm:GetParameter             | {\"Name\": \"/builds/any\"}                      | Cannot get Systems Manager parameter",
        "ssm:PutParameter             | {\"Name\": \"/builds/any\", \"Value\": \"1\"}     | Cannot put Systems Manager parameter",
        "ssm:StartAutomationExecution | {\"DocumentName\": \"AWS-RestartEC2Instance\"}   | Cannot start Systems Manager automation execution"})
    void withoutRegionFailsBeforeAnyCall(String actionKey, String template, String messageStart) {
        // The region here is null, while the EventBridge test uses a blank one; both must count as
        // missing.
        AwsActionModel noRegion = model(AwsAction.fromKey(actionKey), null, template);

        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> run(noRegion, Map.of(), ActionRunnerResultFormat.RESPONSE_ENVELOPE_JSON));

        assertEquals(messageStart + " - missing region in action configuration", failure.getMessage());
        assertEquals(0, callsTo("ssm"));
    }
}
