/*
 * Starts a Systems Manager automation execution from an action model. run renders the parameters
 * template with the variable context, reads the result as a StartAutomationExecutionRequest,
 * checks the region, calls a freshly built SystemsManagerWrapper and formats the answer as either
 * the bare execution id or a JSON response envelope. The result format is read only after the AWS
 * call has succeeded, so an unsupported format still starts the execution and then throws.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.SystemsManagerWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionRequest;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionResponse;

/**
 * Simplified runner implementation for the Systems Manager automation execution start action.
 * <p>
 * Implements template variable replacement.
 * </p>
 * 
 */
public class SystemsManagerAutomationExecutionStartActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

    private static final Logger log = LoggerFactory.getLogger(SystemsManagerAutomationExecutionStartActionRunner.class);

    public SystemsManagerAutomationExecutionStartActionRunner(AwsActionModel awsActionModel,
            Map<String, Object> variableContext, AwsCredentialsProvider awsCredentialsProvider) {
        super(awsActionModel, variableContext, awsCredentialsProvider);
    }

    @Override
    public String run() throws Exception {
        String parametersEvaluated = evaluateParametersTemplate();

        // The SDK's serializable builder class lets Jackson bind the request JSON onto the builder
        // before build produces the immutable request.
        StartAutomationExecutionRequest startAutomationExecutionRequest = objectMapper.readValue(parametersEvaluated,
                StartAutomationExecutionRequest.serializableBuilderClass())
                .build();

        log.debug("Attempt to start Systems Manager automation execution '{}'", startAutomationExecutionRequest.documentName());

        // The region is checked after template parsing, so a malformed template fails with a
        // Jackson error before a missing region is reported.
        Region awsRegion = getRegion();
        if (null == awsRegion) {
            String errorMessage = "Cannot start Systems Manager automation execution - missing region in action configuration";
            throw new RuntimeException(errorMessage);
        }

        // A new wrapper is built on each run from the constructor's credentials provider and the
        // resolved region.
        SystemsManagerWrapper systemsManagerWrapper = prepareSystemsManagerWrapper(awsRegion);

        StartAutomationExecutionResponse startAutomationExecutionResult = systemsManagerWrapper.startAutomationExecution(startAutomationExecutionRequest);
        log.debug("Attempt returned successful, got exetuion id {}", startAutomationExecutionResult.automationExecutionId());

        switch (getResultFormat()) {
        case DEFAULT:
            // simply return execution id
            return startAutomationExecutionResult.automationExecutionId();

        case RESPONSE_ENVELOPE_JSON:
            log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");

            ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
            responseEnvelope.setLegacyDefaultResult(startAutomationExecutionResult.automationExecutionId());

            ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();

            // The builder rather than the response is converted, using the any-visibility mapper
            // so its fields are read directly; the tree is then reshaped by
            // createSdkV1LegacyResponseObjectJson and stored as a string.
            JsonNode responseObjectJsonNode = objectMapper.valueToTree(startAutomationExecutionResult.toBuilder());
            String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
            responseEnvelope.setResponseObject(responseObjectJson);

            // This local mapper shadows the inherited one, so the envelope is written with the
            // any-visibility settings as well.
            return objectMapper.writeValueAsString(responseEnvelope);

        default:
            throw new UnsupportedOperationException();
        }
    }

    private SystemsManagerWrapper prepareSystemsManagerWrapper(Region awsRegion) {
        log.debug("Preparing SystemsManagerWrapper");

        SystemsManagerWrapper systemsManagerWrapper = new SystemsManagerWrapper(awsCredentialsProvider, awsRegion);
        return systemsManagerWrapper;
    }
}
