/*
 * Runs a LAMBDA_INVOKE action through runForEnvelope from AwsStandInTestSupport and checks both
 * sides of the call: what AwsStandIn recorded as the invocation, and what the runner put into the
 * ActionResponseEnvelope. The single recorded invocation supplies the request id and payload that
 * the envelope is compared against.
 */
package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;

import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

class LambdaActionRunnerTest extends AwsStandInTestSupport {

    @Test
    void invokeReturnsStatusAndFunctionPayloadInTheEnvelope() throws Exception {
        String payload = "{\"plan\": \"PROJ-PLAN\", \"build\": 42}";
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.LAMBDA_INVOKE,
                "{\"FunctionName\": \"arn:aws:lambda:us-east-1:" + ACCOUNT + ":function:deploy-notifier\","
                        + " \"InvocationType\": \"RequestResponse\", \"Payload\": \"" + payload.replace("\"", "\\\"") + "\"}");

        List<AwsStandIn.LambdaInvocation> invocations = standIn.lambdaInvocations();
        assertEquals(1, invocations.size());
        AwsStandIn.LambdaInvocation invocation = invocations.get(0);
        assertEquals("deploy-notifier", invocation.functionName());
        assertEquals("RequestResponse", invocation.invocationType());
        // Compared as parsed trees, so whitespace or key order in the forwarded payload does not
        // fail the test.
        assertEquals(JSON.readTree(payload), JSON.readTree(invocation.payload()));
        // The call must be signed with the instance credentials' access key.
        assertEquals(instanceAccessKeyId(), invocation.callerAccessKeyId());

        // The legacy default result is the status code as text.
        assertEquals("200", envelope.getLegacyDefaultResult());
        // The stand-in's functions answer with their input.
        assertEquals(invocation.payload(), envelope.getResponsePayload());
        JsonNode response = responseObject(envelope);
        assertEquals(200, response.path("statusCode").asInt());
        assertEquals("$LATEST", response.path("executedVersion").asText());
        // isNull holds only for an explicit JSON null; path on an absent field returns a missing
        // node, which is not null, so the runner must write the field.
        assertTrue(response.path("functionError").isNull());
        assertEquals(invocation.requestId(), response.path("sdkResponseMetadata").path("requestId").asText());
    }
}
