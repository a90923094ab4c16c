/*
 * Calls the plug-in's REST root on the host from SharedHost over HTTP and checks the JSON bodies.
 * The regions resource is checked for a service with and without its select prompt. The status
 * info resource is checked against the version declared in the packaged atlassian-plugin.xml. The
 * regions helper requires 200 and a JSON content type, and reads the body into a LinkedHashMap so
 * the tests can check the reply's key order.
 */
package net.brataro.atlassian.aaws.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.SharedHost;

/** The plug-in's two REST resources over HTTP, as its own pages call them. */
class RestResourcesHttpTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static String rest;

    @BeforeAll
    static void host() {
        // Set once before the tests; every request path is appended to this REST root.
        rest = SharedHost.get().baseUrl() + "/rest/aaws/1.0";
    }

    @Test
    void regionsOfTheServiceAsJsonSortedByDescriptionWithThePromptUnlessDeclined() throws Exception {
        LinkedHashMap<String, String> prompted = regions("service=lambda");
        // The prompt entry -1 must come first, ahead of the sorted regions.
        assertEquals(Map.entry("-1", "<Select a Region>"), prompted.entrySet().iterator().next());
        assertEquals("US East (N. Virginia) \u2013 us-east-1", prompted.get("us-east-1"));
        assertEquals("Europe (Ireland) \u2013 eu-west-1", prompted.get("eu-west-1"));
        List<String> descriptions = new ArrayList<>(prompted.values());
        // Comparing the list with a sorted copy of itself checks that the values arrive in
        // description order.
        assertEquals(descriptions.stream().sorted().toList(), descriptions);
        // The China and GovCloud partitions are expected to be switched off here.
        assertTrue(prompted.keySet().stream().noneMatch(r -> r.startsWith("cn-") || r.startsWith("us-gov-")), prompted.toString());

        LinkedHashMap<String, String> declined = regions("service=lambda&addSelectRequest=false");
        // Removing the prompt from the first map must leave exactly the declined map, in the same
        // order.
        prompted.remove("-1");
        assertEquals(new ArrayList<>(prompted.entrySet()), new ArrayList<>(declined.entrySet()));

        // A service offered in three regions only: its own list, in description order.
        assertEquals(List.of("ap-south-1", "eu-central-1", "us-east-1"),
                new ArrayList<>(regions("service=iotfleetwise&addSelectRequest=false").keySet()));
    }

    @Test
    void infoNamesThePluginAndTheVersionItIsInstalledWith() throws Exception {
        HttpResponse<String> info = get("/status/info");
        assertEquals(200, info.statusCode());
        assertTrue(info.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        String version = descriptorVersion();
        // The version must be numbers separated by dots, optionally followed by suffixes; for
        // example 1.2.0-SNAPSHOT matches as 1.2.0 plus -SNAPSHOT.
        assertTrue(version.matches("\\d+(\\.\\d+)*([-.]\\w+)*"), version);
        // Map.of equality means the info body must hold exactly these five string entries and
        // nothing more.
        assertEquals(Map.of("pluginGroupId", "net.brataro.atlassian.bamboo", "pluginArtifactId", "automation-with-aws-bamboo",
                "pluginFamilyKey", "automation-with-aws", "pluginProjectKey", "AAWS", "pluginVersion", version),
                JSON.readValue(info.body(), new TypeReference<Map<String, String>>() { }));
    }

    private static LinkedHashMap<String, String> regions(String query) throws Exception {
        HttpResponse<String> response = get("/aws/regions?" + query);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        // Reading into a LinkedHashMap keeps the JSON key order, which the ordering assertions
        // depend on.
        return JSON.readValue(response.body(), new TypeReference<LinkedHashMap<String, String>>() { });
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(rest + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The plug-in's version as the built atlassian-plugin.xml declares it. */
    private static String descriptorVersion() throws Exception {
        // The descriptor is read from the test classpath; if it is missing, the stream is null and
        // readAllBytes throws NullPointerException.
        try (InputStream xml = RestResourcesHttpTest.class.getResourceAsStream("/atlassian-plugin.xml")) {
            // Only the first version inside plugin-info is taken, and the \s* on both sides strips
            // surrounding whitespace from the captured value.
            Matcher m = Pattern.compile("<plugin-info>.*?<version>\\s*(.*?)\\s*</version>", Pattern.DOTALL)
                    .matcher(new String(xml.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }
}
