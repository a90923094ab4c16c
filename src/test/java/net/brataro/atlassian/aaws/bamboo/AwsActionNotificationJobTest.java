package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.NotificationPages.get;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.post;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.aws.AwsStandIn;
import stubs.host.SharedHost;
import stubs.host.StandInBamboo;

/** The notification recipient as a Bamboo user uses it: added, filled in, saved, and run when a build completes. */
class AwsActionNotificationJobTest {
    private final StandInBamboo host = SharedHost.get();

    @AfterEach
    void noLicence() {
        host.licenseManager().setLicenseForTests(null);
    }

    @Test
    void buildCompletedPublishesTheRenderedTemplateToSnsWithTheConnectorsCredentials() throws Exception {
        // A non-null supplier counts as licensed; null, as in the teardown, leaves the host
        // unlicensed, as NotificationRecipientRulesTest's licence test shows.
        host.licenseManager().setLicenseForTests(() -> Option.none());
        String topic = "arn:aws:sns:us-east-1:111111111111:builds-" + UUID.randomUUID();
        // $plan.json('$.key') yields a quoted JSON string for Subject, $util.escapeJson escapes
        // the quotes in the reason, and the quoted plan name still arrives intact, so the host
        // escapes that plain reference itself.
        String template = "{\"TopicArn\": \"" + topic + "\", \"Subject\": $plan.json('$.key'),"
                + " \"Message\": \"$notification.description | #$resultsSummary.json('$.buildNumber') | $event.simpleName"
                + " | $util.escapeJson($resultsSummary.reasonSummary) | $plan.name\"}";

        String form = get("/notifications/new");
        assertEquals("Select an AWS Connector", NotificationPages.options(form, "aawsConnectorId").get("-1"));
        long id = save("sns:Publish", "1", "us-east-1", template);
        JsonNode sent = post("/notifications/" + id + "/send", "event", "build", "planKey", "PROJ-PLAN", "planName", "Main \"nightly\"",
                "buildNumber", "42", "reason", "Changes by \"Ann\"");

        assertEquals("[]", sent.at("/body/errors").toString());
        List<AwsStandIn.SnsMessage> published = host.aws().snsMessages(topic);
        assertEquals(1, published.size());
        assertEquals("PROJ-PLAN", published.get(0).subject());
        assertEquals("Build PROJ-PLAN-42 completed | #42 | BuildCompletedEvent | Changes by \"Ann\" | Main \"nightly\"", published.get(0).message());
        AwsStandIn.AssumedRole role = host.aws().assumedRoles().stream()
                .filter(r -> r.credentials().accessKeyId().equals(published.get(0).callerAccessKeyId())).findFirst().orElseThrow();
        assertEquals(Map.of("arn:aws:iam::111111111111:role/aaws-build", "ifaws-1"), Map.of(role.roleArn(), role.roleSessionName()));
    }
}
