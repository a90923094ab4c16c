/*
 * Velocity reference-insertion handler that escapes inserted values with Java string rules,
 * applied only to references matched by the eventhandler.escape.json.match property.
 */
package net.brataro.atlassian.aaws.dry;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.app.event.implement.EscapeReference;

public class EscapeJsonReference extends EscapeReference {

    @Override
    protected String escape(Object text) {
        return StringEscapeUtils.escapeJava( text.toString() );
    }

    @Override
    protected String getMatchAttribute() {
        return "eventhandler.escape.json.match";
    }

}
