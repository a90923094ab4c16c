package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.brataro.atlassian.aaws.dry.JsonPathEvaluatorProxy;

import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;

/** The parameters template is rendered with the job's variables before it is read as the request. */
class TemplateRenderingTest extends AwsStandInTestSupport {

    @Test
    void variablesAreRenderedIntoTheRequest() throws Exception {
        // The summary holds escaped quotes and a newline, so escapeJson must handle both for the
        // message to parse back to the same tree.
        String planJson = "{\"planKey\": \"PROJ-PLAN\", \"buildNumber\": 42, \"summary\": \"tests \\\"passed\\\"\\nall green\"}";
        Map<String, Object> variables = Map.of(
                "plan", JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(planJson),
                "branch", "release/\"2.0\"",
                "note", "moved from $branch");
        String topic = "arn:aws:sns:us-east-1:" + ACCOUNT + ":rendered-builds";
        // $branch is escaped for JSON by the renderer itself; util. and .json( references are not, so the
        // whole plan, a JSON document, goes into the message string through $util.escapeJson. A value is inserted
        // as it stands: the reference in $note's text is not rendered.
        String template = "{\"TopicArn\": \"" + topic + "\","
                + " \"Subject\": \"Build $plan.json('$.buildNumber') of $branch ($note)\","
                + " \"Message\": \"$util.escapeJson($plan.json('$'))\"}";

        // In DEFAULT format, an SNS publish returns the message id.
        String messageId = run(model(AwsAction.SNS_PUBLISH, REGION, template), variables, ActionRunnerResultFormat.DEFAULT);

        List<AwsStandIn.SnsMessage> published = standIn.snsMessages(topic);
        assertEquals(1, published.size());
        assertEquals(messageId, published.get(0).messageId());
        assertEquals("Build 42 of release/\"2.0\" (moved from $branch)", published.get(0).subject());
        // Compared as trees, because the rendered plan may differ from planJson in whitespace.
        assertEquals(JSON.readTree(planJson), JSON.readTree(published.get(0).message()));
    }
}
