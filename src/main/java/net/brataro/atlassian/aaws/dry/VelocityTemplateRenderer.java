/*
 * Renders Velocity template strings against a fixed map of named objects plus a helper bound as
 * util. The engine is built once, in the constructor, with a JSON escape match pattern. Each
 * render call builds a fresh context, attaches a new reference insertion handler, and evaluates
 * the template into a string.
 */
package net.brataro.atlassian.aaws.dry;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityTemplateRenderer {

    private static final Logger log = LoggerFactory.getLogger(VelocityTemplateRenderer.class);
    
    /**
     * Matches only reference text that contains neither util. nor .json( anywhere, and (?s) lets
     * the dot span newlines. For example, $payload matches, while $util.quote($x) and $item.json()
     * do not.
     */
    public static final String JSON_ESCAPE_EVENTHANDLER_REGEX = "(?s)^((?!util\\.|\\.json\\().)*$";
    private static final String LOGGER_NAME = VelocityTemplateRenderer.class.getCanonicalName();

    private final Map<String, Object> contextObjects;
    private VelocityEngine velocityEngine;

    public VelocityTemplateRenderer(Map<String, Object> contextObjects) throws Exception {
        this.contextObjects = contextObjects;
        initializeEngine();
    }

    private void initializeEngine() throws Exception {
        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("eventhandler.escape.json.match", JSON_ESCAPE_EVENTHANDLER_REGEX);
        velocityEngine.init();
    }

    public String render(String template) throws Exception {
        VelocityContext ctx = new VelocityContext();
        
        for (Map.Entry<String, Object> contextObject : contextObjects.entrySet()) {
            ctx.put(contextObject.getKey(), contextObject.getValue());
        }

        // Put after the caller's entries, so it replaces any context object that also uses the key
        // util.
        ctx.put("util", new EscapeUtil());

        EventCartridge ec = new EventCartridge();
        ReferenceInsertionEventHandler eh = new EscapeJsonReference();
        ec.addReferenceInsertionEventHandler(eh);
        ec.attachToContext(ctx);

        StringWriter outWriter = new StringWriter();
        // LOGGER_NAME is passed as the log tag that names this evaluation in engine log and error
        // messages.
        velocityEngine.evaluate(ctx, outWriter, LOGGER_NAME, template);

        return outWriter.toString();
    }
}
