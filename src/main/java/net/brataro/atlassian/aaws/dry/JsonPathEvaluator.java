/*
 * Single-method contract that JsonPathEvaluatorProxy answers with JSONPath queries.
 */
package net.brataro.atlassian.aaws.dry;

public interface JsonPathEvaluator {
    
    String json( String jsonPath );
}
