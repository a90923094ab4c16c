/*
 * Drives the admin configuration page over HTTP and checks that the two partition checkboxes it
 * saves are shown back and change the region lists. Each save posts a form body, then reads the
 * flags both from the reply and from a fresh GET. It then collects region ids from the REST
 * regions resource and from the resourceRegion select of the new-task form. Every request goes
 * through send with a builder from form or get, and after each test an empty post switches both
 * flags off again.
 */
package net.brataro.atlassian.aaws.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.SharedHost;

/** The admin page over HTTP as an administrator uses it: the saved partition flags reach the region lists. */
class ConfigurationServletHttpTest {
    private static final String PAGE = "/plugins/servlet/aaws/configuration";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Group 1 is the checkbox name and group 2 the rest of its tag, where checked="checked" marks
     * it on.
     */
    private static final Pattern CHECKBOX = Pattern.compile("<input type=\"checkbox\" name=\"(\\w+)\"([^>]*)>");
    /**
     * Non-greedy with DOTALL, so the match crosses lines but stops at the first closing select
     * after the region select.
     */
    private static final Pattern TASK_REGION_SELECT = Pattern.compile("<select id=\"resourceRegion\".*?</select>", Pattern.DOTALL);
    private static final Pattern OPTION_VALUE = Pattern.compile("<option value=\"([^\"]*)\"");
    private static String base;

    @BeforeAll
    static void host() {
        base = SharedHost.get().baseUrl();
    }

    /** The flags are global to the test JVM: leave both disabled. */
    @AfterEach
    void disableFlags() throws Exception {
        // An empty body carries neither flag, which saves both as off, as the last saveAndCheck
        // call also shows.
        send(form(""));
    }

    @Test
    void savedFlagsShowOnThePageAndTheRegionListsOfRestAndTaskFormFollow() throws Exception {
        HttpResponse<String> page = send(get(PAGE));
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("<p class=\"ifaws-notice\">System AWS Connectors are available.</p>"), page.body());
        // No aui-message may appear yet, because the success banner belongs to a save reply.
        assertFalse(page.body().contains("aui-message"), page.body());
        // Both flags must start off, which depends on the cleanup after each test.
        assertEquals(Map.of("enableChinaPartition", false, "enableGovCloud", false), checkboxes(page.body()));

        // Each post sends only the flag to switch on, so a flag missing from the body is saved as
        // off; the second save therefore turns China off again.
        saveAndCheck("enableChinaPartition=true", true, false);
        saveAndCheck("enableGovCloud=true", false, true);
        saveAndCheck("", false, false);
    }

    /** POSTs the form; the answer and the next GET show the saved state, and both region lists follow it. */
    private void saveAndCheck(String formBody, boolean china, boolean govCloud) throws Exception {
        HttpResponse<String> saved = send(form(formBody));
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body().contains("<div class=\"aui-message aui-message-success\"><p class=\"title\"><strong>"
                + "The configuration has been saved.</strong></p></div>"), saved.body());
        Map<String, Boolean> expected = Map.of("enableChinaPartition", china, "enableGovCloud", govCloud);
        assertEquals(expected, checkboxes(saved.body()), formBody);
        // The POST reply and a separate GET must agree, which shows the state was stored and not
        // just echoed back.
        assertEquals(expected, checkboxes(send(get(PAGE)).body()), formBody);

        // addSelectRequest=false keeps the -1 prompt out of the REST list, so only real region ids
        // are compared.
        Set<String> rest = new ObjectMapper().readValue(send(get("/rest/aaws/1.0/aws/regions?service=lambda&addSelectRequest=false")).body(),
                new TypeReference<LinkedHashMap<String, String>>() { }).keySet();
        Matcher select = TASK_REGION_SELECT.matcher(send(get("/tasks/new")).body());
        assertTrue(select.find());
        // The option values of the task form's region select are collected as a set, since only
        // membership is compared.
        Set<String> taskForm = OPTION_VALUE.matcher(select.group()).results().map(m -> m.group(1)).collect(Collectors.toSet());
        // Both lists get the same checks: us-east-1 is always present, and each partition's two
        // regions, and any id with its prefix, appear exactly when its flag is on; with China
        // only, cn-north-1 is there and no us-gov- id is.
        for (Set<String> regions : List.of(rest, taskForm)) {
            assertTrue(regions.contains("us-east-1"), formBody + ": " + regions);
            assertEquals(china, regions.containsAll(Set.of("cn-north-1", "cn-northwest-1")), formBody + ": " + regions);
            assertEquals(china, regions.stream().anyMatch(r -> r.startsWith("cn-")), formBody + ": " + regions);
            assertEquals(govCloud, regions.containsAll(Set.of("us-gov-east-1", "us-gov-west-1")), formBody + ": " + regions);
            assertEquals(govCloud, regions.stream().anyMatch(r -> r.startsWith("us-gov-")), formBody + ": " + regions);
        }
    }

    private static Map<String, Boolean> checkboxes(String html) {
        Map<String, Boolean> states = new LinkedHashMap<>();
        // A checkbox counts as on only when its tag carries checked="checked"; a later tag with
        // the same name overwrites the earlier one.
        CHECKBOX.matcher(html).results().forEach(m -> states.put(m.group(1), m.group(2).contains("checked=\"checked\"")));
        return states;
    }

    private static HttpRequest.Builder form(String body) {
        return HttpRequest.newBuilder(URI.create(base + PAGE)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    private static HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create(base + path)).GET();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
