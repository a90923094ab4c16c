package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumSet;
import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionCapability;
import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AWSStepFunctionsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionResponse;
import software.amazon.awssdk.services.sfn.model.SyncExecutionStatus;

/**
 * AWS::Step Functions action runner is used to synchronously execute step 
 * functions.
 * 
 * This action supports ActionCapability SYNC and CONDITION, exposing the 
 * execution response object and output payload.
 */
public class AWSStepFunctionsStartSyncActionRunner extends AbstractAWSStepFunctionsActionRunner implements AwsActionRunner {

	private static final Logger log = LoggerFactory.getLogger(AWSStepFunctionsStartSyncActionRunner.class);
	
	/**
	 * Construct a new direct instance.
	 * 
	 * @param awsActionModel
	 * @param variableContext
	 * @param awsCredentialsProvider
	 */
	public AWSStepFunctionsStartSyncActionRunner(AwsActionModel awsActionModel, Map<String, Object> variableContext, AwsCredentialsProvider awsCredentialsProvider) {
		super(awsActionModel, variableContext, awsCredentialsProvider);
	}

	/**
	 * Get the ActionCapabilities supported by this AwsActionRunner
	 * 
	 * @return
	 */
	public EnumSet<ActionCapability> getSupportedCapabilities() {
		EnumSet<ActionCapability> enumSet = super.getSupportedCapabilities();
		enumSet.add(ActionCapability.SYNC);
		enumSet.add(ActionCapability.CONDITION);
		return enumSet;
	}
	
	/**
	 * The primary entry-point for execution of the action. This method is 
	 * expected to perform all work to execute the action and return a result
	 * or throw a capable exception.
	 * 
	 * Leverages AWSStepFunctionsWrapper as the AWS Client wrapper.
	 * 
	 * In the response envelope result format, the execution output is 
	 * returned as the response payload.
	 * 
	 */
	public String run() throws Exception {
		String parametersEvaluated = evaluateParametersTemplate();
		
		StartSyncExecutionRequest startSyncExecutionRequest =
				objectMapper.readValue(parametersEvaluated, StartSyncExecutionRequest.serializableBuilderClass()).build();
		
		log.debug("Attempt to start synchronous step functions execution: " + startSyncExecutionRequest.stateMachineArn());
		
		// An explicit region takes precedence over the one taken from the ARN, and the ARN
		// extraction falls back to the default region.
		Region awsRegion = getRegion();
		if (null == awsRegion) {
			awsRegion = getRegionFromStateMachineArn(startSyncExecutionRequest.stateMachineArn());
		}

		AWSStepFunctionsWrapper awsStepFunctionsWrapper = prepareAWSStepFunctionsWrapper(awsRegion);
		StartSyncExecutionResponse startSyncExecutionResult = awsStepFunctionsWrapper.startSyncExecution(startSyncExecutionRequest);
		
		switch (getResultFormat()) {
			// In DEFAULT format a failed execution still returns its ARN, because no status check
			// is made on this path.
			case DEFAULT:
				String executionArn = startSyncExecutionResult.executionArn();
				log.debug("Attempt returned execution arn: " + executionArn);
				return executionArn;
			case RESPONSE_ENVELOPE_JSON:
				log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");
				
				// The status is compared as a string, so any status other than SUCCEEDED fails the
				// action, including a null status and values this SDK does not know. This check
				// applies only to the envelope format.
				if (!SyncExecutionStatus.SUCCEEDED.toString().equals(startSyncExecutionResult.statusAsString())) {
					String errorMessage = String.format("Synchronous execution '%s' failed, status '%s', error '%s', cause '%s'",
							startSyncExecutionResult.executionArn(), startSyncExecutionResult.statusAsString(), startSyncExecutionResult.error(), startSyncExecutionResult.cause());
					throw new RuntimeException(errorMessage);
				}

				ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
				responseEnvelope.setLegacyDefaultResult(startSyncExecutionResult.executionArn());
				
				ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();

				JsonNode responseObjectJsonNode = objectMapper.valueToTree(startSyncExecutionResult.toBuilder());
				String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
				responseEnvelope.setResponseObject(responseObjectJson);
				// This is the execution output as returned by the service; it may be null even
				// when the execution succeeded.
				responseEnvelope.setResponsePayload(startSyncExecutionResult.output());
				
				return objectMapper.writeValueAsString(responseEnvelope);
			default:
				throw new UnsupportedOperationException();
		}
	}

}
