package net.brataro.atlassian.aaws.dry;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Exposed to every parameters template as $util; references starting with "util." are left out of
 * the automatic JSON escaping, so templates escape explicitly, e.g. $util.escapeJson($plan.json('$.name')).
 */
public class EscapeUtil {

    public String escapeJson(Object value) {
        // A null value renders as nothing in the template, not as the text "null".
        if (null == value) {
            return "";
        }
        // Works on toString(), so quotes come out escaped, e.g. Changes by "Ann" becomes Changes
        // by \"Ann\".
        return StringEscapeUtils.escapeJson(value.toString());
    }
}
