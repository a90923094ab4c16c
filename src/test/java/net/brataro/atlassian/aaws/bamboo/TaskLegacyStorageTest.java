/*
 * Gives Bamboo's task module instances task configs that point, by actionId, to an ActionDTO
 * stored in Active Objects. The stored model is read back on edit and used to run a build with
 * variable substitution. On save it is replaced by an inline actionModel that keeps the stored
 * creation date. A missing DTO shows a configuration error on edit and ends the build in ERROR.
 * The build helper turns licensing on, and it is turned off after each test.
 */
package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.TaskPages.JSON;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lambdaTemplate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskConfigurator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.aaws.ao.ActionDTO;
import net.brataro.atlassian.aaws.ao.ActionRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.host.BuildObjects;

/**
 * Tasks saved by older versions keep their action in Active Objects (an ActionDTO named by "actionId"). The host's pages
 * can't hold such a task, so the host's module instances are given it as Bamboo would.
 */
class TaskLegacyStorageTest {
    private final TaskPages pages = new TaskPages();
    /**
     * The configurator module instance registered by the host, used directly rather than through
     * the pages.
     */
    private final TaskConfigurator configurator = (TaskConfigurator) pages.host.modules().get("taskType/configuration");
    private final String function = "legacy-" + System.nanoTime();

    @AfterEach
    void noLicence() {
        pages.licensed(false);
    }

    /**
     * A config in the older layout: actionId and scope, plus pluginConfigVersionOnSave only when a
     * version is given, so the empty string leaves the key out.
     */
    private Map<String, String> legacyConfig(String actionId, String configVersion) {
        Map<String, String> config = new LinkedHashMap<>(Map.of("actionId", actionId, "variableScope", "LOCAL"));
        if (!configVersion.isEmpty()) {
            config.put("pluginConfigVersionOnSave", configVersion);
        }
        return config;
    }

    /**
     * Runs one build in Bamboo's order: runtime data comes from the provider first, then execute
     * gets that data with the task's config. The resulting state is added to the log, so tests can
     * assert on it together with the other lines.
     */
    private BuildObjects.BuildContext build(BuildObjects.Task task, BuildObjects.Log log) throws Exception {
        pages.licensed(true);
        // buildNumber 7 fills ${bamboo.buildNumber} in the stored template.
        BuildObjects.BuildContext build = new BuildObjects.BuildContext(Map.of("buildNumber", "7"));
        // Copied into a mutable map for the task context.
        Map<String, String> runtime = new HashMap<>(((RuntimeTaskDataProvider) pages.host.modules().get("taskType/runtimeTaskDataProvider"))
                .populateRuntimeTaskData(task, build));
        String state = ((CommonTaskType) pages.host.modules().get("taskType"))
                .execute(new BuildObjects.TaskContext(new BuildObjects.Configuration(task.getConfiguration()), log, runtime, build)).getTaskState().name();
        log.addBuildLogEntry("state " + state);
        return build;
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "1"})
    void theModelIsLoadedFromActiveObjectsForEditRunAndSave(String configVersion) throws Exception {
        ActionDTO stored = new ActionDTO();
        // The stored model uses INSTANCE_PROFILE credentials, which the edit form shows as
        // IAM_ROLE_AGENTS.
        stored.setConfig("{\"modelVersion\": \"1.0\", \"creationDate\": \"2019-03-01T10:00.00.000Z\", \"action\": \"lambda:Invoke\","
                + " \"clientConfiguration\": {\"region\": \"eu-west-1\", \"credentialsType\": \"INSTANCE_PROFILE\", \"credentialsParameters\": {}},"
                + " \"parametersTemplate\": " + JSON.writeValueAsString(lambdaTemplate(function, "{\"build\": ${bamboo.buildNumber}}")) + "}");
        String actionId = pages.host.context().getBean(ActionRepository.class).create(stored).getId();
        BuildObjects.Task task = new BuildObjects.Task(900, legacyConfig(actionId, configVersion));

        Map<String, Object> edit = new HashMap<>();
        configurator.populateContextForEdit(edit, task);
        assertEquals("lambda:Invoke", edit.get("resourceAction"));
        assertEquals(lambdaTemplate(function, "{\"build\": ${bamboo.buildNumber}}"), edit.get("parametersTemplate"));
        assertEquals("IAM_ROLE_AGENTS", edit.get("awsCredentialsSource"));
        assertEquals("eu-west-1", edit.get("resourceRegion"));

        BuildObjects.Log log = new BuildObjects.Log();
        BuildObjects.BuildContext build = build(task, log);
        assertTrue(log.lines().contains("state SUCCESS"), log.lines().toString());
        // Substituting 7 for ${bamboo.buildNumber} gives the payload {"build": 7}, both as sent
        // and as stored in the local variable.
        assertEquals("{\"build\": 7}", pages.invocationOf(function).payload());
        assertEquals("{\"build\": 7}", ((Map<?, ?>) build.createdVariables().get("local")).get("custom.aws.automate.result.responsePayload"));

        // Saved through the configurator with the action given only in the hidden field, as the
        // edit page posts it.
        Map<String, String> saved = configurator.generateTaskConfigMap(new BuildObjects.Params(Map.of("resourceActionHidden", new String[] {"lambda:Invoke"},
                "parametersTemplate", new String[] {lambdaTemplate(function, "{}")}, "awsCredentialsSource", new String[] {"IAM_ROLE_AGENTS"},
                "resourceRegion", new String[] {"eu-west-1"})), task);
        // The saved config no longer points to the DTO and records config version 2, while the
        // creation date is taken from the stored model.
        assertFalse(saved.containsKey("actionId"));
        assertEquals("2", saved.get("pluginConfigVersionOnSave"));
        assertEquals("2019-03-01T10:00.00.000Z", JSON.readTree(saved.get("actionModel")).path("creationDate").asText());
    }

    @Test
    void aMissingStoredActionIsReportedOnEditAndEndsTheBuild() throws Exception {
        BuildObjects.Task task = new BuildObjects.Task(901, legacyConfig("no-such-action", "1"));

        Map<String, Object> edit = new HashMap<>();
        configurator.populateContextForEdit(edit, task);
        assertTrue(String.valueOf(edit.get("messages")).contains("<strong>Configuration Error</strong></p><p>Failed to load ActionDTO by ID 'no-such-action'</p>"),
                String.valueOf(edit.get("messages")));
        // No model could be loaded, so the action is left unset.
        assertNull(edit.get("resourceAction"));

        BuildObjects.Log log = new BuildObjects.Log();
        build(task, log);
        // The log holds exactly the model-load error followed by the ERROR state line.
        assertEquals(List.of("ERROR Failed to retrieve action model due to server side error: Failed to load ActionDTO by ID 'no-such-action'", "state ERROR"),
                log.lines());
    }
}
