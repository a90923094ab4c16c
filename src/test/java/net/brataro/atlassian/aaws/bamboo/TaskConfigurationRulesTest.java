/*
 * Drives the task configuration through the host's HTTP pages. It checks the create form's option
 * lists and defaults, rejects one bad field at a time laid over a known-good form, and covers the
 * save and edit round trip, including the stored creation date. It also opens tasks whose stored
 * action model is malformed. A configurator built through Spring autowiring shows the create form
 * when the connector service holds no connectors. VALID is the baseline that every mistake and
 * edit is merged onto with "with", so each case changes only the fields it names.
 */
package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.TaskPages.JSON;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.choices;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.field;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.form;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lambdaTemplate;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.selected;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.brataro.atlassian.aaws.bamboo.TaskPages.Choice;
import net.brataro.aws.dry.action.AwsAction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import stubs.ifaws.StandInConnectorService;

/** The task form through the host's pages: what the create form offers, each mistake reported on its field, save and edit. */
class TaskConfigurationRulesTest {
    /**
     * Template whose payload is the constant {"result": true}; one mistake case replaces its
     * RequestResponse with Event to get the invocation-type error.
     */
    private static final String TEMPLATE = lambdaTemplate("gate", "{\"result\": true}");
    /**
     * A form that passes every rule: response checking on, connector 1, us-east-1, local scope and
     * namespace custom.aws.
     */
    private static final Map<String, String> VALID = form("resourceAction", "lambda:Invoke", "parametersTemplate", TEMPLATE,
            "checkResponse", "true", "awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "1", "resourceRegion", "us-east-1",
            "variableScope", "LOCAL", "variableNamespace", "custom.aws");

    private final TaskPages pages = new TaskPages();

    /**
     * Keeps only the option values, in page order, and drops the labels.
     */
    private static List<String> values(List<Choice> choices) {
        return choices.stream().map(Choice::value).toList();
    }

    @Test
    void createFormOffersTheActionsRegionsConnectorsCredentialSourcesAndScopes() throws Exception {
        String html = pages.get("/tasks/new");

        // Both sides are sorted, so only the set of action keys must match the AwsAction enum, not
        // the order the page lists them in.
        assertEquals(Stream.of(AwsAction.values()).map(AwsAction::getKey).sorted().toList(), values(choices(html, "resourceAction")).stream().sorted().toList());
        List<String> regions = values(choices(html, "resourceRegion"));
        // The region list starts with the "-1" placeholder and ends with the use-a-variable entry,
        // with real regions in between.
        assertEquals("-1", regions.get(0));
        assertEquals("useResourceRegionVariable", regions.get(regions.size() - 1));
        assertTrue(regions.containsAll(List.of("us-east-1", "eu-west-1", "ap-southeast-2")), regions.toString());
        List<Choice> connectors = choices(html, "awsConnectorId");
        // Values and labels are checked in order: the placeholder, the three configured
        // connectors, then the variable option; connector 3 is listed but labelled as unsupported.
        assertEquals(List.of("-1", "1", "2", "3", "AWS_CONNECTOR_VARIABLE_KEY"), values(connectors));
        assertEquals(List.of("Select an AWS Connector", "Build account", "Deploy account", "Raw keys [not supported in this app version]", "Use a variable"),
                connectors.stream().map(Choice::label).toList());
        assertEquals(List.of("IFAWS_CONNECTOR", "IAM_ROLE_AGENTS"), values(choices(html, "awsCredentialsSource")));
        assertEquals("IFAWS_CONNECTOR", selected(html, "awsCredentialsSource"));
        assertEquals(List.of("LOCAL", "RESULT"), values(choices(html, "variableScope")));
        assertEquals("LOCAL", selected(html, "variableScope"));
        assertEquals("custom.aws", field(html, "variableNamespace"));
    }

    /**
     * Each case names the one field that should carry the error, a prefix of its message, and the
     * form fields that override VALID. Some rules span fields: a region is checked against the
     * action, and the action or the template's invocation type is checked against checkResponse.
     */
    static Stream<Arguments> mistakes() {
        return Stream.of(
                mistake("awsConnectorId", "Select an AWS Connector.", "awsConnectorId", "-1"),
                mistake("awsConnectorId", "The selected AWS Connector does not exist.", "awsConnectorId", "42"),
                mistake("awsConnectorId", "The selected AWS Connector is of a type this app does not support.", "awsConnectorId", "3"),
                mistake("awsConnectorIdVariable", "Enter one Bamboo variable reference", "awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY",
                        "awsConnectorIdVariable", "bamboo.connector"),
                mistake("awsIamRoleAgentsArn", "Enter a role ARN starting with arn:", "awsCredentialsSource", "IAM_ROLE_AGENTS",
                        "awsIamRoleAgentsArn", "role/deployer"),
                mistake("awsCredentialsSource", "Select a valid AWS credentials source.", "awsCredentialsSource", "EVERYWHERE"),
                mistake("resourceRegion", "Select a region.", "resourceRegion", "-1"),
                mistake("resourceRegionVariable", "Enter one Bamboo variable reference", "resourceRegion", "useResourceRegionVariable",
                        "resourceRegionVariable", "eu-west-1"),
                mistake("resourceRegion", "The region us-gov-west-1 does not support the action \"Invoke Lambda Function\".", "resourceRegion", "us-gov-west-1"),
                mistake("variableScope", "Select a valid variable scope.", "variableScope", "GLOBAL"),
                mistake("variableNamespace", "The namespace may contain only letters, digits, underscores and dots.", "variableNamespace", "custom aws"),
                mistake("checkResponse", "The action \"sns:Publish\" returns no response that could be checked.", "resourceAction", "sns:Publish"),
                mistake("parametersTemplate", "The response can only be checked for the invocation type RequestResponse, not for \"Event\".",
                        "parametersTemplate", TEMPLATE.replace("RequestResponse", "Event")),
                mistake("parametersTemplate", "The parameters template could not be parsed: ", "parametersTemplate", "{\"FunctionName\": \"gate\","));
    }

    /**
     * Turns the alternating name and value varargs into the map of changes.
     */
    private static Arguments mistake(String field, String message, String... change) {
        return Arguments.of(field, message, form(change));
    }

    @ParameterizedTest
    @MethodSource("mistakes")
    void aMistakeIsReportedOnItsFieldAndNothingIsSaved(String field, String message, Map<String, String> change) throws Exception {
        // The task count is taken before posting to show that a rejected form stores nothing.
        int before = pages.host.tasks().size();

        JsonNode reply = pages.post("/tasks", with(VALID, change));

        // The errors object must have exactly one key, the expected field, so one bad value never
        // reports errors on other fields.
        assertEquals(List.of(field), List.copyOf(JSON.convertValue(reply.path("errors"), Map.class).keySet()), reply.toString());
        // Prefix match, because the parse-error message goes on with parser detail.
        assertTrue(reply.path("errors").path(field).asText().startsWith(message), reply.toString());
        assertEquals(before, pages.host.tasks().size());
    }

    @Test
    void editShowsWhatWasSavedAndSavingAgainKeepsTheCreationDate() throws Exception {
        // Uses both variable options, the RESULT scope and a different namespace, so the edit form
        // has to show every stored value.
        long id = pages.save(with(VALID, form("awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY", "awsConnectorIdVariable", "${bamboo.aws.connector}",
                "resourceRegion", "useResourceRegionVariable", "resourceRegionVariable", "${bamboo.aws.region}",
                "variableScope", "RESULT", "variableNamespace", "custom.deploy")));
        // The stored actionModel is JSON text; its creationDate is kept for comparison after
        // saving again.
        String created = JSON.readTree(pages.host.tasks().get(id).get("actionModel")).path("creationDate").asText();

        String html = pages.get("/tasks/" + id);
        // On edit the action appears as read-only text and is carried in the hidden
        // resourceActionHidden field, not in a select.
        assertTrue(html.contains("<span id=\"resourceAction\">Invoke Lambda Function</span>"), html);
        assertEquals("lambda:Invoke", field(html, "resourceActionHidden"));
        assertEquals(TEMPLATE, field(html, "parametersTemplate"));
        assertTrue(html.contains("name=\"checkResponse\" value=\"true\" checked=\"checked\""), html);
        assertEquals(List.of("IFAWS_CONNECTOR", "AWS_CONNECTOR_VARIABLE_KEY", "${bamboo.aws.connector}", "useResourceRegionVariable", "${bamboo.aws.region}",
                "RESULT", "custom.deploy"), List.of(selected(html, "awsCredentialsSource"), selected(html, "awsConnectorId"), field(html, "awsConnectorIdVariable"),
                selected(html, "resourceRegion"), field(html, "resourceRegionVariable"), selected(html, "variableScope"), field(html, "variableNamespace")));

        // The edit form posts the action in its hidden field; the user switches to the agents' role and a plain region.
        Map<String, String> edited = with(VALID, form("awsCredentialsSource", "IAM_ROLE_AGENTS",
                "awsIamRoleAgentsArn", "arn:aws:iam::333333333333:role/release", "resourceRegion", "eu-west-1", "resourceActionHidden", "lambda:Invoke"));
        // Removing resourceAction makes the save depend on the hidden field, as the edit page
        // posts it.
        edited.remove("resourceAction");
        JsonNode saved = pages.save(id, edited);
        // The creation date survives the edit because it comes from the stored model, not from the
        // form.
        assertEquals(created, JSON.readTree(saved.path("config").path("actionModel").asText()).path("creationDate").asText());
        html = pages.get("/tasks/" + id);
        // Choosing a plain region empties the region variable field, and the scope goes back to
        // LOCAL from VALID.
        assertEquals(List.of("IAM_ROLE_AGENTS", "arn:aws:iam::333333333333:role/release", "eu-west-1", "", "LOCAL"), List.of(selected(html, "awsCredentialsSource"),
                field(html, "awsIamRoleAgentsArn"), selected(html, "resourceRegion"), field(html, "resourceRegionVariable"), selected(html, "variableScope")));

        // Switching back to a connector clears the role ARN entered in the previous save.
        pages.save(id, with(edited, form("awsCredentialsSource", "IFAWS_CONNECTOR", "awsConnectorId", "2")));
        html = pages.get("/tasks/" + id);
        assertEquals(List.of("2", ""), List.of(selected(html, "awsConnectorId"), field(html, "awsIamRoleAgentsArn")));
    }

    @Test
    void editOfAStoredModelThatCannotBeReadOrHasNoCredentialsTypeShowsTheFormWithItsError() throws Exception {
        long id = pages.save(VALID);
        Map<String, String> stored = pages.host.tasks().get(id);

        // Truncated JSON: the edit page still renders, showing the read error with empty fields.
        stored.put("actionModel", "{\"action\": \"lambda:Invoke\", ");
        String html = pages.get("/tasks/" + id);
        assertTrue(html.contains("Failed to extract ActionModel from JSON string"), html);
        assertEquals("", field(html, "parametersTemplate"));

        // Well-formed model with no credentialsType: the error is shown, but readable fields such
        // as the region are still filled in.
        stored.put("actionModel", "{\"action\": \"lambda:Invoke\", \"clientConfiguration\": {\"region\": \"eu-west-1\", \"credentialsType\": null}}");
        html = pages.get("/tasks/" + id);
        assertTrue(html.contains("Missing credentials type definition in persisted AwsActionClientConfiguration"), html);
        assertEquals("eu-west-1", selected(html, "resourceRegion"));
    }

    @Test
    void createFormAsksToConfigureAConnectorOnlyWhenTheConnectorServiceHasNone(@TempDir Path dir) throws Exception {
        // With the default connectors, the configure-a-connector warning is absent.
        assertFalse(pages.get("/tasks/new").contains("configure at least one AWS Connector"));

        // A connector service read from a file holding an empty JSON array.
        StandInConnectorService none = new StandInConnectorService(Files.writeString(dir.resolve("connectors.json"), "[]"));
        // The application context's factory creates the configurator so its dependencies are
        // injected; its connector accessor is then pointed at the empty service.
        AutomateWithAWSTaskConfigurator configurator = (AutomateWithAWSTaskConfigurator) pages.host.context().getAutowireCapableBeanFactory()
                .autowire(AutomateWithAWSTaskConfigurator.class, AutowireCapableBeanFactory.AUTOWIRE_AUTODETECT, false);
        configurator.setAwsConnectorServiceAccessor(() -> none);
        Map<String, Object> context = new HashMap<>();
        configurator.populateContextForCreate(context);

        // With no connectors, populateContextForCreate sets both the flag and the warning text.
        assertEquals(true, context.get("showIfawsNotConfiguredMessage"));
        assertTrue(String.valueOf(context.get("ifawsNotConfiguredMessageWarn")).contains("configure at least one AWS Connector"), context.toString());
    }
}
