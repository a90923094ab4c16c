package net.brataro.atlassian.aaws.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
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
import java.util.stream.Collectors;

import stubs.aws.AwsStandIn;
import stubs.host.SharedHost;
import stubs.host.StandInBamboo;

/** The host's task pages as a browser uses them (forms posted, HTML and JSON replies read), and what the AWS stand-in recorded. */
final class TaskPages {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * One option of a select as choices scrapes it: value and label are HTML-unescaped, and
     * selected is true only when the tag carries selected="selected" written exactly as the
     * pattern expects.
     */
    record Choice(String value, String label, boolean selected) {
    }

    /**
     * Every request path below is appended to this host's baseUrl.
     */
    final StandInBamboo host = SharedHost.get();

    void licensed(boolean licensed) {
        // true installs a license whose error is Option.none(), the state LicenseCheckTest shows
        // passing; false sets the license to null.
        host.licenseManager().setLicenseForTests(licensed ? () -> Option.none() : null);
    }

    String get(String path) throws Exception {
        // Any status but 200 fails the test, with the body as the failure message so the host's
        // error page shows in the report.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** Save: {id, config} or {errors}; run: {state, log, variables: {local, result}}. */
    JsonNode post(String path, Map<String, String> form) throws Exception {
        // Keys and values are each URL-encoded as UTF-8 and joined in the map's iteration order;
        // for example key "a b" with value "x&y" gives a+b=x%26y.
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + path)).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A 400 is accepted too because validation failures come back as a JSON {errors} body for
        // the caller to inspect; any other status fails here, and a non-JSON body makes readTree
        // throw.
        assertTrue(response.statusCode() == 200 || response.statusCode() == 400, response.statusCode() + " " + response.body());
        return JSON.readTree(response.body());
    }

    /** Saves a new task (id null) or an existing one; fails on validation errors. */
    JsonNode save(Long id, Map<String, String> form) throws Exception {
        // A null id posts to /tasks to create a task; an id posts to that task, for example 42
        // gives /tasks/42.
        JsonNode reply = post(null == id ? "/tasks" : "/tasks/" + id, form);
        // A validation failure replies without an id, so the assertion fails and shows the whole
        // reply.
        assertTrue(reply.has("id"), reply.toString());
        return reply;
    }

    long save(Map<String, String> form) throws Exception {
        // The assertion in save guarantees id is present, so asLong reads the new task's number.
        return save(null, form).path("id").asLong();
    }

    JsonNode run(long id, String... variables) throws Exception {
        // The variables are key/value pairs in order, so an odd count throws inside form.
        return post("/tasks/" + id + "/run", form(variables));
    }

    static Map<String, String> form(String... keysAndValues) {
        Map<String, String> form = new LinkedHashMap<>();
        // Pairs are read two at a time; an odd-length array throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its first position but takes the last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    static Map<String, String> with(Map<String, String> form, Map<String, String> changes) {
        // Copies so the base form stays reusable; changed keys keep their original position and
        // new keys go at the end.
        Map<String, String> copy = new LinkedHashMap<>(form);
        copy.putAll(changes);
        return copy;
    }

    static String lambdaTemplate(String function, String payload) {
        // Only double quotes in the payload are escaped so it fits inside a JSON string, and the
        // function name goes in as is; for example payload {"a":1} lands as "Payload":
        // "{\"a\":1}".
        return "{\"FunctionName\": \"" + function + "\", \"InvocationType\": \"RequestResponse\", \"Payload\": \"" + payload.replace("\"", "\\\"") + "\"}";
    }

    static List<String> log(JsonNode build) {
        List<String> lines = new ArrayList<>();
        // A reply without a log array gives an empty list, since path returns a missing node whose
        // forEach visits nothing.
        build.path("log").forEach(line -> lines.add(line.asText()));
        return lines;
    }

    static String lastLine(JsonNode build) {
        List<String> log = log(build);
        // An empty log throws IndexOutOfBoundsException.
        return log.get(log.size() - 1);
    }

    static Map<String, String> variables(JsonNode build, String scope) {
        // Converts one scope of the reply's variables object into a map that keeps the JSON key
        // order.
        return JSON.convertValue(build.path("variables").path(scope), JSON.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, String.class));
    }

    /** The role whose STS credentials signed a call (null: the key is not an assumed role's). */
    AwsStandIn.AssumedRole roleOf(String accessKeyId) {
        return host.aws().assumedRoles().stream().filter(r -> r.credentials().accessKeyId().equals(accessKeyId)).findFirst().orElse(null);
    }

    AwsStandIn.LambdaInvocation invocationOf(String function) {
        // Exactly one recorded invocation of the function is required; none or several fail the
        // test with the function name as the message.
        List<AwsStandIn.LambdaInvocation> invocations = host.aws().lambdaInvocations().stream().filter(i -> i.functionName().equals(function)).toList();
        assertEquals(1, invocations.size(), function);
        return invocations.get(0);
    }

    static List<Choice> choices(String html, String select) {
        // The select is found by its id; DOTALL with the lazy group takes the options up to the
        // first closing tag, even across lines. The id goes into the pattern unquoted, so it must
        // not contain regex metacharacters.
        Matcher m = Pattern.compile("<select id=\"" + select + "\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(html);
        assertTrue(m.find(), select + " in " + html);
        // Options must be written as value, then an optional selected="selected", then a label
        // with no nested tags; options in another form are silently skipped.
        Matcher o = Pattern.compile("<option value=\"([^\"]*)\"( selected=\"selected\")?>([^<]*)</option>").matcher(m.group(1));
        List<Choice> choices = new ArrayList<>();
        while (o.find()) {
            choices.add(new Choice(unescape(o.group(1)), unescape(o.group(3)), null != o.group(2)));
        }
        return choices;
    }

    /**
     * The values of all selected options are joined with commas, giving an empty string when none
     * is selected; for example selected a and b give a,b.
     */
    static String selected(String html, String select) {
        return choices(html, select).stream().filter(Choice::selected).map(Choice::value).collect(Collectors.joining(","));
    }

    /** The value of a text or hidden input, or the text of a textarea. */
    static String field(String html, String name) {
        // Group 1 holds an input's value attribute, which must directly follow name and close the
        // tag; group 2 holds a textarea's text. The first match in the page wins.
        Matcher m = Pattern.compile("<(?:input type=\"(?:text|hidden)\"|textarea)[^>]* name=\"" + name + "\"(?: value=\"([^\"]*)\">|[^>]*>([^<]*)</textarea>)")
                .matcher(html);
        assertTrue(m.find(), name + " in " + html);
        return unescape(null != m.group(1) ? m.group(1) : m.group(2));
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so an escaped entity such as &amp;lt; becomes &lt; and not <.
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
