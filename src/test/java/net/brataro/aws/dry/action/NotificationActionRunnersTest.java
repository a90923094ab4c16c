/*
 * Tests the SNS publish, SQS send and EventBridge put runners through AwsStandInTestSupport: each
 * test builds an action model from a JSON template, runs it, then compares what AwsStandIn
 * received with the envelope or the default-format string. The EventBridge cases also cover
 * partial failure, where one entry is malformed, and a region check that must fail before any
 * client call. ONE_GOOD_ONE_MALFORMED_EVENT drives both partial-failure tests, so their counts
 * agree.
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

import software.amazon.awssdk.services.sqs.model.Message;
import stubs.aws.AwsStandIn;

/** SNS publish, SQS send and EventBridge put, the actions that only hand something on. */
class NotificationActionRunnersTest extends AwsStandInTestSupport {

    /**
     * Two entries: the first carries JSON detail, the second the detail "not json"; the tests
     * expect AwsStandIn to keep only the first and report one failed entry.
     */
    private static final String ONE_GOOD_ONE_MALFORMED_EVENT = "{\"Entries\": ["
            + "{\"Source\": \"bamboo.partial\", \"DetailType\": \"Build\", \"Detail\": \"{\\\"state\\\": \\\"Failed\\\"}\"},"
            + "{\"Source\": \"bamboo.partial\", \"DetailType\": \"Build\", \"Detail\": \"not json\"}]}";

    @Test
    void snsPublishReturnsTheMessageIdInTheEnvelope() throws Exception {
        String topic = "arn:aws:sns:us-east-1:" + ACCOUNT + ":build-notifications";
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.SNS_PUBLISH,
                "{\"TopicArn\": \"" + topic + "\", \"Subject\": \"Build finished\", \"Message\": \"PROJ-PLAN-42 passed\"}");

        List<AwsStandIn.SnsMessage> published = standIn.snsMessages(topic);
        assertEquals(1, published.size());
        AwsStandIn.SnsMessage message = published.get(0);
        assertEquals("Build finished", message.subject());
        assertEquals("PROJ-PLAN-42 passed", message.message());
        assertEquals(instanceAccessKeyId(), message.callerAccessKeyId());

        // For SNS the legacy default result is the message id, and the response payload stays
        // null.
        assertEquals(message.messageId(), envelope.getLegacyDefaultResult());
        assertEquals(message.messageId(), responseObject(envelope).path("messageId").asText());
        assertNull(envelope.getResponsePayload());
    }

    @Test
    void sqsSendMessageReturnsTheMessageIdInTheEnvelope() throws Exception {
        String body = "{\"plan\": \"PROJ-PLAN\", \"state\": \"Successful\"}";
        // The queue URL comes from AwsStandIn, so the test does not hard-code where the queue
        // lives.
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.SQS_MESSAGE_SEND, "{\"QueueUrl\": \""
                + standIn.sqsQueueUrl("aaws-notifications") + "\", \"MessageBody\": \"" + body.replace("\"", "\\\"") + "\"}");

        List<Message> received = standIn.takeSqsMessages("aaws-notifications");
        assertEquals(1, received.size());
        Message message = received.get(0);
        assertEquals(body, message.body());

        assertEquals(message.messageId(), envelope.getLegacyDefaultResult());
        // ElasticMQ sends no request id header, so only the status is checked of the SDK v1-style metadata.
        JsonNode response = JSON.readTree(envelope.getResponseObject());
        assertEquals(200, response.path("httpStatusCode").asInt());
        assertEquals(message.messageId(), response.path("messageId").asText());
        // md5OfMessageBody must equal the MD5 the queue computed for the received body, which ties
        // the response to that exact message.
        assertEquals(message.md5OfBody(), response.path("md5OfMessageBody").asText());
        assertNull(envelope.getResponsePayload());
    }

    @Test
    void eventsPutReturnsTheEntriesInTheEnvelope() throws Exception {
        ActionResponseEnvelope envelope = runForEnvelope(AwsAction.EVENTS_PUT, "{\"Entries\": ["
                + "{\"Source\": \"bamboo.build\", \"DetailType\": \"Build started\", \"Detail\": \"{\\\"build\\\": 41}\"},"
                + "{\"Source\": \"bamboo.build\", \"DetailType\": \"Build finished\", \"Detail\": \"{\\\"build\\\": 42}\","
                + " \"EventBusName\": \"releases\", \"Resources\": [\"arn:aws:ecs:us-east-1:" + ACCOUNT + ":service/app\"]}]}");

        // Events are recorded in entry order: the first entry names no bus and lands on "default",
        // the second names "releases".
        List<AwsStandIn.Event> events = standIn.events();
        assertEquals(2, events.size());
        assertEquals("default", events.get(0).eventBusName());
        assertEquals("releases", events.get(1).eventBusName());
        assertEquals("Build finished", events.get(1).detailType());
        assertEquals("{\"build\": 42}", events.get(1).detail());
        assertEquals(List.of("arn:aws:ecs:us-east-1:" + ACCOUNT + ":service/app"), events.get(1).resources());
        assertEquals(instanceAccessKeyId(), events.get(0).callerAccessKeyId());

        // The legacy default result is the number of result entries as text, here "2" for two
        // entries.
        assertEquals("2", envelope.getLegacyDefaultResult());
        JsonNode response = responseObject(envelope);
        assertEquals(0, response.path("failedEntryCount").asInt());
        // Each result entry's eventId must match the recorded event at the same index, so result
        // order follows input order.
        assertEquals(events.get(0).eventId(), response.path("entries").path(0).path("eventId").asText());
        assertEquals(events.get(1).eventId(), response.path("entries").path(1).path("eventId").asText());
        assertNull(envelope.getResponsePayload());
    }

    @Test
    void eventsFailedEntryFailsTheEnvelopeRun() {
        // In envelope format a non-zero failed entry count becomes a RuntimeException whose
        // message gives the count.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> runForEnvelope(AwsAction.EVENTS_PUT, ONE_GOOD_ONE_MALFORMED_EVENT));

        assertEquals("PutEvents call result reports non zero failed entry count of 1", failure.getMessage());
        // The put is not undone: the valid entry reaches AwsStandIn even though the run throws.
        assertEquals(1, standIn.events().size(), "the good entry was put all the same");
    }

    @Test
    void eventsFailedEntryIsCountedInDefaultFormat() throws Exception {
        // DEFAULT format runs the same two-entry template without throwing, so in these tests the
        // failed-entry check applies only to the envelope format.
        String result = run(model(AwsAction.EVENTS_PUT, REGION, ONE_GOOD_ONE_MALFORMED_EVENT), Map.of(), ActionRunnerResultFormat.DEFAULT);

        assertEquals("2", result, "the count is of result entries, the failed one included");
        assertEquals(1, standIn.events().size());
    }

    @Test
    void eventsWithoutRegionFailBeforeAnyCall() {
        // A region of a single blank counts as missing, not only a null region.
        AwsActionModel noRegion = model(AwsAction.EVENTS_PUT, " ",
                "{\"Entries\": [{\"Source\": \"bamboo.build\", \"DetailType\": \"Build\", \"Detail\": \"{}\"}]}");

        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> run(noRegion, Map.of(), ActionRunnerResultFormat.RESPONSE_ENVELOPE_JSON));

        assertEquals("Cannot put EventBridge/CloudWatch events - missing region in action configuration", failure.getMessage());
        // callsTo("events") counts requests AwsStandIn received for the events service; zero shows
        // the region check runs before the client call.
        assertEquals(0, callsTo("events"));
    }
}
