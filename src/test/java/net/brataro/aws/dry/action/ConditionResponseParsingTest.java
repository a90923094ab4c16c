/*
 * Checks how AbstractAwsActionRunner.tryEvaluateConditionResponse turns a JSON string into a
 * ConditionResponse: a true result, a false result with its error message, and payloads that must
 * raise an exception. Each test parses a literal directly, with no AWS call or host involved.
 */
package net.brataro.aws.dry.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.brataro.atlassian.aaws.model.ConditionResponse;

import org.junit.jupiter.api.Test;

class ConditionResponseParsingTest {

    @Test
    void trueIsSuccess() throws Exception {
        assertTrue(AbstractAwsActionRunner.tryEvaluateConditionResponse("{\"result\": true}").getResult());
    }

    @Test
    void falseCarriesItsErrorMessage() throws Exception {
        ConditionResponse response = AbstractAwsActionRunner.tryEvaluateConditionResponse(
                "{\"result\": false, \"errorMessage\": \"stack not ready\"}");
        assertFalse(response.getResult());
        assertEquals("stack not ready", response.getErrorMessage());
    }

    @Test
    void payloadThatIsNoConditionResponseIsRefused() {
        // An object without a result field and text that is not JSON at all must both throw; any
        // Exception type passes, so the test fixes refusal, not the exception class.
        assertThrows(Exception.class, () -> AbstractAwsActionRunner.tryEvaluateConditionResponse("{\"status\": \"ok\"}"));
        assertThrows(Exception.class, () -> AbstractAwsActionRunner.tryEvaluateConditionResponse("not json"));
    }
}
