/*
 * Resolves substitution variables by treating names that begin with the entity name as JSONPath
 * expressions over a single JSON document. The JSON is parsed once, in the constructor, and each
 * lookup replaces the leading entity name with "$": for entityName "plan", "plan.key" reads
 * "$.key".
 */
package net.brataro.atlassian.aaws.dry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.ReadContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrLookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPathVariableResolver extends StrLookup {

    private static final Logger log = LoggerFactory.getLogger( JsonPathVariableResolver.class );

    private final String entityName;
    private final ReadContext ctx;
    
    public JsonPathVariableResolver( String entityName, String entityJson ) {
        super();

        this.entityName = entityName;
        // Do not throw exceptions; default to null value
        Configuration conf = Configuration.defaultConfiguration().addOptions( Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL );
        ctx = JsonPath.parse( entityJson, conf );
    }

    @Override
    public String lookup(String varName) {
        // Names without the prefix return null, which StrSubstitutor treats as unresolved and
        // leaves in place.
        if( varName.startsWith( entityName ) ) {
            String jsonPath = StringUtils.replaceOnce( varName, entityName, "$" );

            Object readValue = ctx.read( jsonPath );

            if( null != readValue ) {

                DefaultPrettyPrinter pp = new DefaultPrettyPrinter().withObjectIndenter( new DefaultIndenter( "  ", "\n" ) );
                ObjectWriter w = new ObjectMapper().writer( pp );

                try {
                    // Results are JSON text, so a string value ABC comes back in quotes and
                    // objects come back indented over several lines.
                    return w.writeValueAsString( readValue );
                } catch( JsonProcessingException e ){
                    log.warn( "Failed to stringify JSONPath lookup result", e );
                }

            }
            // Missing leaves read as null because of DEFAULT_PATH_LEAF_TO_NULL, and they also
            // resolve to null.
            return null;
        }
        return null;
    }

}
