package net.brataro.atlassian.aaws.bamboo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.host.SharedHost;

/** The host's notification pages as a browser uses them: forms posted, HTML and JSON read back. */
final class NotificationPages {
    /**
     * Shared with the tests, which read and convert the JSON replies with it.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private NotificationPages() {
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SharedHost.get().baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (200 != response.statusCode()) {
            throw new AssertionError("GET " + path + " -> " + response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** Posts the form (field, value, field, value ...); answers {"status": ..., "body": ...}. */
    static JsonNode post(String path, String... fieldsAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments alternate name and value and must be an even count; none gives an empty body.
        // E.g. ("a", "1", "b", "x y") gives "a=1&b=x+y".
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            form.append(0 == i ? "" : "&").append(URLEncoder.encode(fieldsAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(fieldsAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SharedHost.get().baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // The body must be JSON for every status, since readTree parses it unconditionally; tests
        // then read paths such as /status and /body/errors.
        return JSON.createObjectNode().put("status", response.statusCode()).set("body", JSON.readTree(response.body()));
    }

    /** Saves a recipient through the host's form; answers the host's notification id. */
    static long save(String action, String connectorId, String region, String template) throws Exception {
        JsonNode saved = post("/notifications", "aawsAction", action, "aawsConnectorId", connectorId, "aawsRegion", region,
                "aawsParametersTemplate", template);
        // Only a 200 reply counts as saved; the id comes from the body's id field.
        if (200 != saved.get("status").asInt()) {
            throw new AssertionError("not saved: " + saved);
        }
        return saved.at("/body/id").asLong();
    }

    /** The options of a select field of the form, value to text, in page order. */
    static Map<String, String> options(String html, String select) {
        // DOTALL lets the lazy .*? span line breaks, and it stops at the first closing tag, so
        // options of a later select are never included.
        Matcher field = Pattern.compile("<select id=\"" + select + "\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(html);
        if (!field.find()) {
            throw new AssertionError("no select " + select + " in " + html);
        }
        Map<String, String> options = new LinkedHashMap<>();
        // Option text is kept as written, entities included; the LinkedHashMap keeps page order,
        // and a repeated value keeps its first position but takes the last text.
        Matcher option = Pattern.compile("<option value=\"([^\"]*)\"[^>]*>(.*?)</option>").matcher(field.group(1));
        while (option.find()) {
            options.put(option.group(1), option.group(2));
        }
        return options;
    }

    /** The selected values of the form: the select fields' selected options and the template's text. */
    static Map<String, String> selected(String html) {
        // For each select with a word-character id, an option marked selected="selected" gives its
        // value, the merge keeping the first if several are marked; selects with none are left
        // out, so a fresh form yields only the template entry.
        Map<String, String> selected = Pattern.compile("<select id=\"(\\w+)\".*?</select>", Pattern.DOTALL).matcher(html).results()
                .flatMap(s -> Pattern.compile("<option value=\"([^\"]*)\" selected=\"selected\">").matcher(s.group()).results()
                        .map(o -> Map.entry(s.group(1), o.group(1))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
        Matcher template = Pattern.compile("<textarea id=\"aawsParametersTemplate\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(html);
        if (template.find()) {
            // Only &lt; and &amp; are unescaped, &amp; last, so "&amp;lt;" becomes "&lt;" rather
            // than "<".
            selected.put("aawsParametersTemplate", template.group(1).replace("&lt;", "<").replace("&amp;", "&"));
        }
        return selected;
    }

    /** The hidden actionModel field, unescaped. */
    static String hiddenActionModel(String html) {
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"actionModel\" value=\"([^\"]*)\">").matcher(html);
        if (!hidden.find()) {
            throw new AssertionError("no actionModel in " + html);
        }
        // The value ends at the first literal quote, so inner quotes must arrive as &quot;; &amp;
        // is again replaced last.
        return hidden.group(1).replace("&quot;", "\"").replace("&amp;", "&");
    }
}
