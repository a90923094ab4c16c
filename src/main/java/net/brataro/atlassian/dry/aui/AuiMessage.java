/*
 * Builds the HTML of an AUI message block: the type picks the CSS class, title and message are
 * escaped plain text, and paragraphs are appended as raw HTML in the order they were added. Title
 * and message can be changed after construction; asHtml reads the current values each time it
 * runs.
 */
package net.brataro.atlassian.dry.aui;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An AUI message block: a type, an optional title and message (plain text, escaped) and any number
 * of paragraphs given as HTML.
 */
public class AuiMessage {

    public enum Type {
        SUCCESS, WARNING, ERROR
    }

    private final Type type;
    private String title;
    private String message;
    private final List<String> paragraphsHtml = new ArrayList<>();

    public AuiMessage(Type type) {
        this(type, null, null);
    }

    public AuiMessage(Type type, String title) {
        this(type, title, null);
    }

    public AuiMessage(Type type, String title, String message) {
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AuiMessage addMessageParagraphHtml(String paragraphHtml) {
        paragraphsHtml.add(paragraphHtml);
        return this;
    }

    public String asHtml() {
        StringBuilder html = new StringBuilder();
        // The class suffix is the lower-cased enum name, e.g. WARNING gives "aui-message
        // aui-message-warning".
        html.append("<div class=\"aui-message aui-message-").append(type.name().toLowerCase()).append("\">");
        // Null, empty and whitespace-only titles are skipped so no empty title paragraph is
        // written; the message below follows the same rule.
        if (StringUtils.isNotBlank(title)) {
            html.append("<p class=\"title\"><strong>").append(StringEscapeUtils.escapeHtml4(title)).append("</strong></p>");
        }
        if (StringUtils.isNotBlank(message)) {
            html.append("<p>").append(StringEscapeUtils.escapeHtml4(message)).append("</p>");
        }
        // Paragraphs go in unescaped, so callers must pass markup that is already escaped where
        // needed, such as the manage link built in LicenseCheck.
        for (String paragraphHtml : paragraphsHtml) {
            html.append("<p>").append(paragraphHtml).append("</p>");
        }
        return html.append("</div>").toString();
    }
}
