package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AWSStepFunctionsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sfn.model.StartExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartExecutionResponse;

/**
 * AWS::Step Functions action runner is used to start step functions execution.
 * 
 * This action exposes the unique execution arn of the started step functions 
 * state machine.
 */
public class AWSStepFunctionsStartActionRunner extends AbstractAWSStepFunctionsActionRunner implements AwsActionRunner {

	private static final Logger log = LoggerFactory.getLogger(AWSStepFunctionsStartActionRunner.class);
	
	/**
	 * Construct a new direct instance.
	 * 
	 * @param awsActionModel
	 * @param variableContext
	 * @param awsCredentialsProvider
	 */
	public AWSStepFunctionsStartActionRunner(AwsActionModel awsActionModel, Map<String, Object> variableContext, AwsCredentialsProvider awsCredentialsProvider) {
		super(awsActionModel, variableContext, awsCredentialsProvider);
	}

	/**
	 * The primary entry-point for execution of the action. This method is 
	 * expected to perform all work to execute the action and return a result
	 * or throw a capable exception.
	 * 
	 * Leverages AWSStepFunctionsWrapper as the AWS Client wrapper.
	 * 
	 * In the default result format, the value returned is an 
	 * execution ARN identifying the newly started execution.
	 * 
	 */
	public String run() throws Exception {
		String parametersEvaluated = evaluateParametersTemplate();
		
		StartExecutionRequest startExecutionRequest =
				objectMapper.readValue(parametersEvaluated, StartExecutionRequest.serializableBuilderClass()).build();
		
		log.debug("Attempt to start step functions execution: " + startExecutionRequest.stateMachineArn());
		
		// A configured region wins. Otherwise the region comes from the state machine ARN, and if
		// that cannot be read it falls back to the default region.
		Region awsRegion = getRegion();
		if (null == awsRegion) {
			awsRegion = getRegionFromStateMachineArn(startExecutionRequest.stateMachineArn());
		}

		AWSStepFunctionsWrapper awsStepFunctionsWrapper = prepareAWSStepFunctionsWrapper(awsRegion);
		StartExecutionResponse startExecutionResult = awsStepFunctionsWrapper.startExecution(startExecutionRequest);
		
		// DEFAULT returns only the execution ARN. The execution is started but not awaited, so
		// success cannot be checked here.
		switch (getResultFormat()) {
			case DEFAULT:
				String executionArn = startExecutionResult.executionArn();
				log.debug("Attempt returned execution arn: " + executionArn);
				return executionArn;
			case RESPONSE_ENVELOPE_JSON:
				log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");

				ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
				responseEnvelope.setLegacyDefaultResult(startExecutionResult.executionArn());
				
				ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();

				// valueToTree converts the builder directly into a tree, with no round trip
				// through a JSON string.
				JsonNode responseObjectJsonNode = objectMapper.valueToTree(startExecutionResult.toBuilder());
				String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
				responseEnvelope.setResponseObject(responseObjectJson);
				
				// The envelope has no response payload, because a started execution has produced
				// no output yet.
				return objectMapper.writeValueAsString(responseEnvelope);
			default:
				throw new UnsupportedOperationException();
		}		
	}

}
