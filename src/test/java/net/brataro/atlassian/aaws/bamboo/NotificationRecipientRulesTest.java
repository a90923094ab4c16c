/*
 * Checks the notification recipient's rules through the host's pages and through recipients built
 * as the host wiring builds them: the new form's choices, validation of missing or unsupported
 * fields, how a saved model is stored as an action DTO and shown again, init's fallbacks,
 * deployment rendering, errors recorded instead of thrown, and unlicensed behaviour. Each test
 * starts licensed and ends unlicensed, and the topic name carries a random UUID so SNS checks see
 * only this test's messages.
 */
package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.NotificationPages.JSON;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.get;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.options;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.post;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.save;
import static net.brataro.atlassian.aaws.bamboo.NotificationPages.selected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import stubs.host.BuildObjects;
import stubs.host.SharedHost;
import stubs.host.StandInBamboo;
import stubs.ifaws.StandInConnectorService;

/** The recipient's rules, through the host's notification pages or a recipient made by the host's wiring. */
class NotificationRecipientRulesTest {
    /**
     * Matches populate timestamps: four-digit year, month, day, T, hour and minute joined by a
     * colon, then a dot before the seconds, a dot and three millisecond digits, and Z.
     */
    private static final String POPULATE_DATE = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d\\.\\d\\d\\.\\d{3}Z";
    private final StandInBamboo host = SharedHost.get();
    private final String topic = "arn:aws:sns:us-east-1:111111111111:rules-" + UUID.randomUUID();

    @BeforeEach
    void licensed() {
        host.licenseManager().setLicenseForTests(() -> Option.none());
    }

    @AfterEach
    void noLicence() {
        host.licenseManager().setLicenseForTests(null);
    }

    @Test
    void newFormOffersTheAsyncActionsTheConnectorsAndTheRegionsWithAnEmptyTemplate() throws Exception {
        String form = get("/notifications/new");

        // Actions are compared as a set, so their page order is not checked, while connectors are
        // compared in order with the "-1" prompt first and connector 3's label marking raw keys as
        // unsupported.
        assertEquals(Set.of("sns:Publish", "lambda:Invoke", "stepfunctions:Start", "stepfunctions:StartSync", "events:PutEvents",
                "ssm:PutParameter", "ssm:StartAutomationExecution", "sqs:SendMessage"), options(form, "aawsAction").keySet());
        assertEquals(List.of(Map.entry("-1", "Select an AWS Connector"), Map.entry("1", "Build account"), Map.entry("2", "Deploy account"),
                Map.entry("3", "Raw keys [not supported in this app version]")), List.copyOf(options(form, "aawsConnectorId").entrySet()));
        // Only the prompt's position, one label and the presence of us-east-1 are checked, so
        // regions can be added without breaking this test.
        Map<String, String> regions = options(form, "aawsRegion");
        assertEquals("-1", regions.keySet().iterator().next());
        assertEquals("Europe (Ireland) – eu-west-1", regions.get("eu-west-1"));
        assertTrue(regions.containsKey("us-east-1"));
        // A new form selects nothing and has an empty template, so selected yields only the
        // template entry.
        assertEquals(Map.of("aawsParametersTemplate", ""), selected(form));
    }

    @Test
    void connectorListIsOneNoticeWhenTheConnectorServiceHasNoConnectors(@TempDir Path dir) throws Exception {
        // Writes an empty connector list to a temp file and gives this one recipient a connector
        // service reading it, leaving the host's service untouched.
        StandInConnectorService none = new StandInConnectorService(Files.writeString(dir.resolve("connectors.json"), "[]"));
        AwsActionNotificationRecipient recipient = recipient(null);
        recipient.setIdentityFederationAWSUtils(new IdentityFederationAWSUtils(() -> none, host.context().getBean(I18nResolver.class)));

        // With no connectors the select holds one "-1" entry carrying a notice instead of the
        // selection prompt.
        assertEquals(Map.of("-1", "No AWS Connector is configured"), options(recipient.getEditHtml(), "aawsConnectorId"));
    }

    @Test
    void validationReportsEachMissingFieldOnItsFieldAndInTheMessages() throws Exception {
        // A post with no fields is refused with 400; errors are keyed by field, and the message
        // list is sorted on both sides because its order is not checked.
        JsonNode empty = post("/notifications");
        assertEquals(400, empty.get("status").asInt());
        Map<String, String> expected = Map.of("aawsAction", "You did not select an action", "aawsConnectorId", "You did not select an AWS Connector",
                "aawsRegion", "You did not select a Region", "aawsParametersTemplate", "You did not provide a parameters template");
        assertEquals(expected, JSON.convertValue(empty.at("/body/errors"), Map.class));
        assertEquals(List.copyOf(expected.values()).stream().sorted().toList(),
                JSON.convertValue(empty.at("/body/errorMessages"), List.class).stream().sorted().toList());

        // "-1" and blank values both count as unselected: each pair yields exactly the connector
        // and region errors and two messages.
        for (String[] unselected : new String[][] {{"-1", "-1"}, {" ", ""}}) {
            JsonNode body = post("/notifications", "aawsAction", "sns:Publish", "aawsConnectorId", unselected[0], "aawsRegion", unselected[1],
                    "aawsParametersTemplate", "{}").get("body");
            assertEquals(Set.of("aawsConnectorId", "aawsRegion"), JSON.convertValue(body.get("errors"), Map.class).keySet());
            assertEquals(2, body.get("errorMessages").size());
        }
    }

    @Test
    void validationReportsARegionTheActionsServiceDoesNotOffer() throws Exception {
        // A region the action's service does not offer gives 400 with no field errors, only a
        // general message naming the region and the action's display name.
        JsonNode rejected = post("/notifications", "aawsAction", "sqs:SendMessage", "aawsConnectorId", "2", "aawsRegion", "us-iso-east-1",
                "aawsParametersTemplate", "{}");

        assertEquals(400, rejected.get("status").asInt());
        assertEquals("{\"errors\":{},\"errorMessages\":[\"Region 'us-iso-east-1' does not currently support the 'Send SQS Message' action\"]}",
                rejected.get("body").toString());
    }

    @Test
    void saveStoresThePopulatedModelAsAnActionDtoWhichViewAndEditShow() throws Exception {
        // The template holds < and &, so the edit page must escape them and selected must unescape
        // them to give the exact text back.
        String template = "{\"QueueUrl\": \"q\", \"MessageBody\": \"a < b & c\"}";
        long id = save("sqs:SendMessage", "2", "eu-west-1", template);
        // The host keeps the DTO id as the recipient's config; storedModel loads the model JSON
        // stored under it.
        JsonNode stored = storedModel(host.notificationConfigs().get(id));

        assertEquals("sqs:SendMessage|Send SQS Message|2|eu-west-1|" + template, String.join("|", stored.get("action").asText(),
                stored.get("displayName").asText(), stored.at("/clientConfiguration/connectorId").asText(),
                stored.at("/clientConfiguration/region").asText(), stored.get("parametersTemplate").asText()));
        assertTrue(stored.get("creationDate").asText().matches(POPULATE_DATE), stored.toString());
        // On a first save both dates carry the same populate timestamp.
        assertEquals(stored.get("creationDate"), stored.get("updatedDate"));
        assertTrue(get("/notifications/" + id).contains("<strong>Automate with AWS</strong>: Send SQS Message"));
        String edit = get("/notifications/" + id + "/edit");
        assertEquals(Map.of("aawsAction", "sqs:SendMessage", "aawsConnectorId", "2", "aawsRegion", "eu-west-1", "aawsParametersTemplate", template),
                selected(edit));

        // the recipient, created in 2020, is edited: the form's hidden model goes back with the fields, one changed
        ObjectNode hidden = (ObjectNode) JSON.readTree(NotificationPages.hiddenActionModel(edit));
        hidden.put("creationDate", "2020-01-02T03:04.05.678Z");
        // Posting the hidden model makes the save start from it: its creationDate is kept,
        // updatedDate is renewed, and the unknown action "foo:Bar" is stored with display name
        // "Unknown Action" rather than refused.
        JsonNode resaved = post("/notifications", "actionModel", hidden.toString(), "aawsAction", "foo:Bar", "aawsConnectorId", "2",
                "aawsRegion", "eu-west-1", "aawsParametersTemplate", template);
        JsonNode edited = storedModel(resaved.at("/body/config").asText());
        // The resaved recipient's config differs from the first one's, so the model read here is a
        // separate stored DTO.
        assertNotEquals(host.notificationConfigs().get(id), resaved.at("/body/config").asText());
        assertEquals("foo:Bar|Unknown Action|2020-01-02T03:04.05.678Z", String.join("|", edited.get("action").asText(),
                edited.get("displayName").asText(), edited.get("creationDate").asText()));
        assertTrue(edited.get("updatedDate").asText().matches(POPULATE_DATE));
        assertTrue(get("/notifications/" + resaved.at("/body/id").asLong()).contains("</strong>: Unknown Action"));
    }

    @Test
    void initFallsBackToAnEmptyModelWithARecordedErrorAndAcceptsInlineModelJson() throws Exception {
        // init also accepts the model JSON itself instead of a DTO id, and the edit form then
        // shows its fields directly.
        String inline = "{\"modelVersion\": \"1.0\", \"action\": \"sns:Publish\", \"parametersTemplate\": \"{}\","
                + " \"clientConfiguration\": {\"connectorId\": \"1\", \"region\": \"us-west-2\"}}";
        assertEquals(Map.of("aawsAction", "sns:Publish", "aawsConnectorId", "1", "aawsRegion", "us-west-2", "aawsParametersTemplate", "{}"),
                selected(recipient(inline).getEditHtml()));

        // An unknown id and unparsable JSON each record one error with this text and fall back to
        // an empty model: modelVersion 1.0, an empty template and every other field null.
        Map<String, String> fallbacks = Map.of("no-such-action-id", "Failed to load ActionDTO by ID 'no-such-action-id':",
                "{\"modelVersion\": broken", "Failed to extract ActionModel from JSON string: ");
        for (Map.Entry<String, String> config : fallbacks.entrySet()) {
            // Only errors recorded after this point are compared, since the host's error list is
            // shared across tests.
            int before = host.recordedErrors().size();
            String edit = recipient(config.getKey()).getEditHtml();
            assertEquals(List.of(config.getValue()), host.recordedErrors().subList(before, host.recordedErrors().size()));
            assertEquals(Map.of("aawsParametersTemplate", ""), selected(edit));
            assertEquals("{\"modelVersion\":\"1.0\",\"creationDate\":null,\"updatedDate\":null,\"action\":null,\"displayName\":null,"
                    + "\"clientConfiguration\":null,\"parametersTemplate\":\"\"}", NotificationPages.hiddenActionModel(edit));
        }
    }

    @Test
    void deploymentEventRendersTheDeploymentResultIntoAnSqsMessageWithoutPlanOrSummary() throws Exception {
        // The queue is drained before the send so that the single message read afterwards comes
        // from it.
        String queue = host.aws().sqsQueueUrl("aaws-notifications");
        host.aws().takeSqsMessages("aaws-notifications");
        // The #if branch checks that $plan and $resultsSummary are both absent for a deployment
        // event; the finished date, given without milliseconds, is rendered with .000.
        long id = save("sqs:SendMessage", "2", "eu-west-1", "{\"QueueUrl\": \"" + queue + "\", \"MessageBody\": \"$deploymentResult.deploymentVersionName"
                + " | env $deploymentResult.json('$.environmentId') | $event.simpleName | finished $deploymentResult.finishedDate"
                + " | #if($plan || $resultsSummary)build#{else}no build#end\"}");
        // Counting connector 2's sessions before the send lets the check below demand exactly one
        // new role assumption whatever earlier tests did.
        long assumed = host.aws().assumedRoleSessionNames().stream().filter("ifaws-2"::equals).count();

        JsonNode sent = post("/notifications/" + id + "/send", "event", "deployment", "deploymentVersionName", "release-1.2 \"rc\"",
                "environmentId", "7", "finishedDate", "2024-05-06T07:08:09Z");

        assertEquals("[]", sent.at("/body/errors").toString());
        assertEquals(List.of("release-1.2 \"rc\" | env 7 | DeploymentFinishedEvent | finished 2024-05-06T07:08:09.000Z | no build"),
                host.aws().takeSqsMessages("aaws-notifications").stream().map(m -> m.body()).toList());
        assertEquals(assumed + 1, host.aws().assumedRoleSessionNames().stream().filter("ifaws-2"::equals).count());
    }

    @Test
    void sendRecordsErrorsInsteadOfThrowing() throws Exception {
        String publish = "{\"TopicArn\": \"" + topic + "\", \"Message\": ";
        // Connector 9 is not configured and the second template has an unclosed #if, so one fails
        // getting credentials and the other rendering; each send answers exactly one error with
        // the expected prefix instead of throwing.
        Map<Long, String> failing = Map.of(
                save("sns:Publish", "9", "us-east-1", publish + "\"$plan.key\"}"),
                "Failed to send notification: Failed to retrieve temporary credentials for connector ID '9' - please check if that connector still exists.",
                save("sns:Publish", "1", "us-east-1", publish + "\"#if($plan.key\"}"), "Failed to send notification: Lexical error");
        for (Map.Entry<Long, String> recipient : failing.entrySet()) {
            JsonNode errors = post("/notifications/" + recipient.getKey() + "/send", "event", "build", "planKey", "PROJ-ERR").at("/body/errors");
            assertEquals(1, errors.size(), errors.toString());
            assertTrue(errors.get(0).asText().startsWith(recipient.getValue()), errors.toString());
        }

        int before = host.recordedErrors().size();
        // A model with no connector id, sent straight through the recipient's first transport,
        // records the error with the host instead of throwing.
        recipient("{\"modelVersion\": \"1.0\", \"action\": \"sns:Publish\", \"parametersTemplate\": \"{}\","
                + " \"clientConfiguration\": {\"region\": \"us-east-1\"}}").getTransports().get(0)
                .sendNotification(new BuildObjects.HostNotification("Build done", "s", "t", "h", "i", null));
        assertEquals(List.of("Failed to send notification: No connector id defined in config data"),
                host.recordedErrors().subList(before, host.recordedErrors().size()));
        // None of the failing sends published to the topic.
        assertEquals(List.of(), host.aws().snsMessages(topic));
    }

    @Test
    void withoutALicenceTheFormsShowTheWarningAndASendIsRefused() throws Exception {
        // Unlicensed, a save still succeeds, while the new, view and edit pages show only the
        // warning block with the manage link and a send answers the plain-text licence error with
        // the absolute URL.
        host.licenseManager().setLicenseForTests(null);
        long id = save("sns:Publish", "1", "us-east-1", "{\"TopicArn\": \"" + topic + "\", \"Message\": \"unlicensed\"}");

        for (String page : List.of("/notifications/new", "/notifications/" + id, "/notifications/" + id + "/edit")) {
            assertEquals("<div class=\"aui-message aui-message-warning\"><p class=\"title\"><strong>License problem</strong></p>"
                    + "<p>The automation-with-aws app is not licensed.</p><p><a href=\"" + host.baseUrl() + "/plugins/servlet/upm\">"
                    + "Manage the license</a></p></div>", get(page), page);
        }
        JsonNode errors = post("/notifications/" + id + "/send", "event", "build", "planKey", "PROJ-LIC").at("/body/errors");
        assertEquals("[\"Failed to send notification: The automation-with-aws app is not licensed. Manage the license: " + host.baseUrl()
                + "/plugins/servlet/upm\"]", errors.toString());
        assertEquals(List.of(), host.aws().snsMessages(topic));
    }

    /**
     * The recipient config is an ActionDTO id; the DTO's config holds the model JSON.
     */
    private JsonNode storedModel(String recipientConfig) throws Exception {
        return JSON.readTree(host.context().getBean(ActionRepository.class).getById(recipientConfig).getConfig());
    }

    /** A recipient as the host makes one: autowired from the plug-in's context, given its module descriptor, then init(config). */
    @SuppressWarnings("deprecation")
    private AwsActionNotificationRecipient recipient(String config) {
        // AUTOWIRE_AUTODETECT, deprecated in Spring and hence the suppression, lets the factory
        // choose constructor or setter injection; false turns off dependency checking.
        AwsActionNotificationRecipient recipient = (AwsActionNotificationRecipient) host.context().getAutowireCapableBeanFactory()
                .autowire(AwsActionNotificationRecipient.class, AutowireCapableBeanFactory.AUTOWIRE_AUTODETECT, false);
        // The module descriptor is taken from the recipient module the host registered under
        // notificationRecipient.
        recipient.init(((AbstractNotificationRecipient) host.modules().get("notificationRecipient")).getModuleDescriptor());
        recipient.init(config);
        return recipient;
    }
}
