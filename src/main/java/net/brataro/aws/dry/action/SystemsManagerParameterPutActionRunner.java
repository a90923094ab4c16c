/*
 * Runs an action that writes one AWS Systems Manager parameter. The action's parameter template is
 * evaluated into JSON, parsed into a put request, and sent through a wrapper built from the
 * inherited credentials provider and the configured region. The returned parameter version becomes
 * the result: plain text for the default format, or a JSON envelope that also carries the
 * serialized response. A missing region fails after parsing but before any wrapper is created.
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
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;
import software.amazon.awssdk.services.ssm.model.PutParameterResponse;

public class SystemsManagerParameterPutActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {
    private static final Logger log = LoggerFactory.getLogger(SystemsManagerParameterPutActionRunner.class);

    public SystemsManagerParameterPutActionRunner(AwsActionModel awsActionModel,
                                                  Map<String, Object> variableContext,
                                                  AwsCredentialsProvider awsCredentialsProvider) {

        super(awsActionModel, variableContext, awsCredentialsProvider);
    }

    @Override
    public String run() throws Exception {
        final String parametersEvaluated = evaluateParametersTemplate();

        // The evaluated template must be JSON that matches the SDK request builder's fields;
        // build() then turns the filled builder into the request.
        PutParameterRequest putParameterRequest = objectMapper.readValue(parametersEvaluated, PutParameterRequest.serializableBuilderClass()).build();

        log.debug("Attempt to put Systems Manager parameter '{}'", putParameterRequest.name());

        Region awsRegion = getRegion();

        // Without a region no wrapper is built and nothing is sent.
        if(null == awsRegion){
            String errorMessage = "Cannot put Systems Manager parameter - missing region in action configuration";

            throw new RuntimeException(errorMessage);
        }

        final SystemsManagerWrapper systemsManagerWrapper = prepareSystemsManagerWrapper(awsRegion);
        PutParameterResponse putParameterResult = systemsManagerWrapper.putParameter(putParameterRequest);

        // version() is a Long, so a returned version of 3 gives the result "3".
        String version = putParameterResult.version().toString();

        log.debug("Attempt returned successful, created version {}", version);

        switch (getResultFormat()){
            case DEFAULT:
                // legacy result
                return version;
            case RESPONSE_ENVELOPE_JSON:
                log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");

                ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();

                // The envelope repeats the plain version string so readers of the default result
                // can still find it.
                responseEnvelope.setLegacyDefaultResult(putParameterResult.version().toString());

                ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();
                // The response's builder, not the response itself, is converted to a JSON tree,
                // which createSdkV1LegacyResponseObjectJson then turns into the envelope's
                // response-object string.
                JsonNode responseObjectJsonNode = objectMapper.valueToTree(putParameterResult.toBuilder());

                String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
                responseEnvelope.setResponseObject(responseObjectJson);

                return objectMapper.writeValueAsString(responseEnvelope);
            // Any result format besides the two handled ones throws instead of returning.
            default:
                throw new UnsupportedOperationException();
        }
    }

    private SystemsManagerWrapper prepareSystemsManagerWrapper(Region awsRegion) {
        log.debug("Preparing SystemsManagerWrapper");
        // A new wrapper is created on every run, tied to this action's credentials provider and
        // region.
        SystemsManagerWrapper systemsManagerWrapper = new SystemsManagerWrapper(awsCredentialsProvider, awsRegion);
        return systemsManagerWrapper;
    }

}
