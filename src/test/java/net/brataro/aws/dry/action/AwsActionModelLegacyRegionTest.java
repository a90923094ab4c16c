/*
 * Checks how AwsActionModel.fromJsonString fills in a missing region when converting a legacy 1.0
 * model. For Lambda, SNS and Step Functions the region is read from the ARN in the parameters
 * template, and an SNS topic given without an ARN gets us-east-1. A region already in the client
 * configuration is kept, and with the conversion flag false no region is filled in.
 */
package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AwsActionModelLegacyRegionTest {

    private static String legacyModel(String action, String template) {
        // Backslashes are escaped before quotes so the template becomes one JSON string; escaping
        // quotes first would double the backslashes that step adds.
        String escaped = template.replace("\\", "\\\\").replace("\"", "\\\"");
        // The legacy model has a connector id but no region, which is what the conversion must
        // fill in.
        return "{\"modelVersion\":\"1.0\",\"action\":\"" + action + "\",\"clientConfiguration\":{\"connectorId\":\"1\"},"
                + "\"parametersTemplate\":\"" + escaped + "\"}";
    }

    private static String convertedRegion(String action, String template) throws Exception {
        return AwsActionModel.fromJsonString(legacyModel(action, template), true).getClientConfiguration().getRegion();
    }

    @Test
    void lambdaRegionComesFromFunctionArn() throws Exception {
        assertEquals("eu-west-1", convertedRegion("lambda:Invoke",
                "{\"FunctionName\": \"arn:aws:lambda:eu-west-1:123456789012:function:deploy\", \"Payload\": \"{}\"}"));
    }

    @Test
    void snsRegionComesFromTopicArnElseUsEast1() throws Exception {
        assertEquals("ap-southeast-2", convertedRegion("sns:Publish",
                "{\"TopicArn\": \"arn:aws:sns:ap-southeast-2:123456789012:builds\", \"Message\": \"hi\"}"));
        // A bare topic name holds no region to read, so us-east-1 is expected.
        assertEquals("us-east-1", convertedRegion("sns:Publish", "{\"TopicArn\": \"builds\", \"Message\": \"hi\"}"));
    }

    @Test
    void stepFunctionsRegionComesFromStateMachineArn() throws Exception {
        assertEquals("us-west-2", convertedRegion("stepfunctions:Start",
                "{\"stateMachineArn\": \"arn:aws:states:us-west-2:123456789012:stateMachine:release\", \"input\": \"{}\"}"));
    }

    @Test
    void explicitRegionAndPlainParsingAreLeftAlone() throws Exception {
        String withRegion = "{\"action\":\"sns:Publish\",\"clientConfiguration\":{\"region\":\"eu-central-1\"},"
                + "\"parametersTemplate\":\"{\\\"TopicArn\\\": \\\"arn:aws:sns:us-west-1:1:t\\\"}\"}";
        assertEquals("eu-central-1", AwsActionModel.fromJsonString(withRegion, true).getClientConfiguration().getRegion());
        assertEquals(null, AwsActionModel.fromJsonString(legacyModel("sns:Publish", "{}"), false).getClientConfiguration().getRegion());
    }
}
