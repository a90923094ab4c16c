/*
 * Reads one Systems Manager parameter and returns its value. run renders the parameters template,
 * binds it to a GetParameterRequest, requires a region, calls a new SystemsManagerWrapper and
 * returns either the bare value or a JSON envelope holding the value plus the serialized response.
 * It overrides getSupportedCapabilities to declare SYNC and CONDITION, matching AwsAction, which
 * lists this action for conditions and leaves it out of the async map.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumSet;
import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionCapability;
import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.SystemsManagerWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.Parameter;

/**
 * Simplified runner implementation for the Systems Manager get action.
 * <p>
 * Implements template variable replacement.
 * Supports condition action usage, returns Parameter value
 * property as default result.
 * </p>
 * 
 */
public class SystemsManagerParameterGetActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

    private static final Logger log = LoggerFactory.getLogger(SystemsManagerParameterGetActionRunner.class);

    public SystemsManagerParameterGetActionRunner(AwsActionModel awsActionModel, Map<String, Object> variableContext,
            AwsCredentialsProvider awsCredentialsProvider) {
        super(awsActionModel, variableContext, awsCredentialsProvider);
    }

    @Override
    public EnumSet<ActionCapability> getSupportedCapabilities() {
        // A fresh EnumSet is built per call, so callers may modify the returned set without
        // affecting other runners.
        return EnumSet.of(ActionCapability.SYNC, ActionCapability.CONDITION);
    }

    @Override
    public String run() throws Exception {
        String parametersEvaluated = evaluateParametersTemplate();

        // A SecureString value comes back encrypted unless the request asks for decryption, and
        // that choice lives entirely in the rendered template.
        GetParameterRequest getParameterRequest = objectMapper.readValue(parametersEvaluated,
                GetParameterRequest.serializableBuilderClass())
                .build();

        log.debug("Attempt to get Systems Manager parameter '{}'", getParameterRequest.name());

        Region awsRegion = getRegion();
        if (null == awsRegion) {
            String errorMessage = "Cannot get Systems Manager parameter - missing region in action configuration";
            throw new RuntimeException(errorMessage);
        }

        SystemsManagerWrapper systemsManagerWrapper = prepareSystemsManagerWrapper(awsRegion);

        GetParameterResponse getParameterResult = systemsManagerWrapper.getParameter(getParameterRequest);
        // The value of this Parameter is the result for both formats.
        Parameter parameter = getParameterResult.parameter();
        // The parameter value, possibly a decrypted secret, is kept out of the log.
        log.debug("Attempt returned successful, got parameter {}", parameter.name());

        switch (getResultFormat()) {
        case DEFAULT:
            // simply return the parameter value for condition action usage
            return parameter.value();

        case RESPONSE_ENVELOPE_JSON:
            log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");

            ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
            // The value is written both as payload and as legacy default result, and it appears a
            // third time inside the response object JSON.
            responseEnvelope.setResponsePayload( parameter.value() );
            responseEnvelope.setLegacyDefaultResult( parameter.value() );

            ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();

            // As in the automation runner, the builder is serialized with the any-visibility
            // mapper and converted by createSdkV1LegacyResponseObjectJson into a string before it
            // goes into the envelope.
            JsonNode responseObjectJsonNode = objectMapper.valueToTree(getParameterResult.toBuilder());
            String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
            responseEnvelope.setResponseObject(responseObjectJson);

            return objectMapper.writeValueAsString(responseEnvelope);

        default:
            // Any result format besides the two handled ones fails here, after the parameter has
            // already been read.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds a new wrapper per run; no client is cached or reused.
     */
    private SystemsManagerWrapper prepareSystemsManagerWrapper(Region awsRegion) {
        log.debug("Preparing SystemsManagerWrapper");

        SystemsManagerWrapper systemsManagerWrapper = new SystemsManagerWrapper(awsCredentialsProvider, awsRegion);
        return systemsManagerWrapper;
    }
}
