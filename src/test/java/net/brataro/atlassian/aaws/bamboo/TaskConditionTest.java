/*
 * Saves a Lambda-invoking task with response checking on, then runs it with the gate variable set
 * to true, false or an empty object. It checks the build state, the last log line and the two
 * result variables written to the local scope. Licensing is switched on before each case and off
 * after it.
 */
package net.brataro.atlassian.aaws.bamboo;

import static net.brataro.atlassian.aaws.bamboo.TaskPages.form;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lambdaTemplate;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.lastLine;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.log;
import static net.brataro.atlassian.aaws.bamboo.TaskPages.variables;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** A task that checks the response: the function's {"result": ...} payload decides the build's outcome. */
class TaskConditionTest {
    private final TaskPages pages = new TaskPages();

    @BeforeEach
    void licence() {
        pages.licensed(true);
    }

    @AfterEach
    void noLicence() {
        pages.licensed(false);
    }

    /**
     * Each row gives the substituted result, the expected build state and a prefix of the last log
     * line; the third row's result is an object, not a boolean, so the condition can't be parsed
     * and the build errors.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"true | SUCCESS | Task execution response evaluated as success",
            "false | FAILED | Task execution response evaluated as failure",
            "{} | ERROR | ERROR Task execution failed: java.lang.RuntimeException: Can't parse response payload as condition response: "})
    void theResponsePayloadDecidesTheOutcome(String result, String state, String lastLogLine) throws Exception {
        // ${bamboo.gate} goes into the payload unquoted, so "true" becomes a JSON boolean and "{}"
        // an object.
        long id = pages.save(form("resourceAction", "lambda:Invoke", "parametersTemplate", lambdaTemplate("gate", "{\"result\": ${bamboo.gate}}"),
                "checkResponse", "true", "awsCredentialsSource", "IAM_ROLE_AGENTS", "resourceRegion", "us-east-1"));

        JsonNode build = pages.run(id, "gate", result);

        assertEquals(state, build.path("state").asText(), build.toString());
        // The log line is matched by prefix because the parse-error line goes on with detail that
        // is not fixed here.
        assertTrue(lastLine(build).startsWith(lastLogLine), log(build).toString());
        Map<String, String> local = variables(build, "local");
        // The payload variable is written even when the build errors, so for "{}" it holds
        // {"result": {}}.
        assertEquals("{\"result\": " + result + "}", local.get("custom.aws.automate.result.responsePayload"));
        // The condition variable is absent when parsing failed; otherwise it holds the raw result
        // text.
        assertEquals(state.equals("ERROR") ? null : result, local.get("custom.aws.automate.result.responseCondition"));
    }
}
