package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;

import net.brataro.atlassian.aaws.dry.LambdaInvokeRequestSerializationProxy;
import net.brataro.atlassian.aaws.model.ActionCapability;
import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AWSLambdaWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

/**
 * AWS::Lambda action runner is used to invoke lambda functions.
 * 
 * This action supports ActionCapability SYNC exposing lambda function response 
 * payload and function error status for use with conditional results.
 */
public class AWSLambdaActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

	private static final Logger log = LoggerFactory.getLogger(AWSLambdaActionRunner.class);
	
	/**
	 * Construct a new direct instance.
	 * 
	 * @param awsActionModel
	 * @param variableContext
	 * @param awsCredentialsProvider
	 */
	public AWSLambdaActionRunner(AwsActionModel awsActionModel, Map<String, Object> variableContext, AwsCredentialsProvider awsCredentialsProvider) {
		super(awsActionModel, variableContext, awsCredentialsProvider);
	}
	
	/**
	 * Get the ActionCapabilities supported by this AwsActionRunner
	 * 
	 * @return
	 */
	public EnumSet<ActionCapability> getSupportedCapabilities() {
		// The set from the superclass is added to in place, so the returned set holds the
		// inherited capabilities plus SYNC and CONDITION.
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
	 * Leverages AWSLambdaWrapper as the AWS Client wrapper.
	 * 
	 * For the response envelope result format, verifies no function error 
	 * exists on the response or throws an exception.
	 * 
	 */
	public String run() throws Exception {
		String parametersEvaluated = evaluateParametersTemplate();
		
		LambdaInvokeRequestSerializationProxy lambdaInvokeRequestSerializationProxy =
				objectMapper.readValue(parametersEvaluated, LambdaInvokeRequestSerializationProxy.class);
		
		InvokeRequest invokeRequest = lambdaInvokeRequestSerializationProxy.toInvokeRequest();
		log.debug("Attempt to invoke lambda function: " + invokeRequest.functionName());
		
		// An explicitly configured region takes precedence. Only when none is set is the region
		// taken from the function name, which must then be a full ARN, or the run fails.
		Region awsRegion = getRegion();
		if (null == awsRegion) {
			awsRegion = getRegionFromFunctionName(invokeRequest.functionName());
		}

		AWSLambdaWrapper awsLambdaWrapper = prepareAWSLambdaWrapper(awsRegion);
		InvokeResponse invokeResult = awsLambdaWrapper.invoke(invokeRequest);
		
		// The payload is read and decoded before the error checks so that a function error message
		// can carry the function's own error body.
		String potentialErrorMessage = "";
		
		switch (getResultFormat()) {
			case DEFAULT:
				String statusCode = invokeResult.statusCode().toString();
				log.debug("Attempt returned status code: " + statusCode);
				return statusCode;
			case RESPONSE_ENVELOPE_JSON:
				log.debug("Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ...");
				
				potentialErrorMessage = null == invokeResult.payload() ? null
						: AWSLambdaWrapper.convertResponseByteBufferToString(invokeResult.payload().asByteBuffer());
				
				// Unhandled is checked before Handled. Either kind of function error aborts the
				// envelope format, while the DEFAULT format returns the status code even when the
				// function failed.
				if (hasUnhandledError(invokeResult)) {
					String errorMessage = "Lambda function failed with unhandled error: " + potentialErrorMessage;
					throw new RuntimeException(errorMessage);
				}
				if (hasHandledError(invokeResult)) {
					String errorMessage = "Lambda function failed with handled error: " + potentialErrorMessage;
					throw new RuntimeException(errorMessage);
				}
				
				ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
				responseEnvelope.setLegacyDefaultResult(invokeResult.statusCode().toString());
				
				ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();

				// The response builder is serialized, then parsed again into a tree, so that the
				// SDK v1 style response JSON can be built from its fields.
				String responseObjectJsonTempString = objectMapper.writeValueAsString(invokeResult.toBuilder());
				
				JsonNode responseObjectJsonNode = objectMapper.readTree(responseObjectJsonTempString);
				String responseObjectJson = createSdkV1LegacyResponseObjectJson(objectMapper, responseObjectJsonNode);
				responseEnvelope.setResponseObject(responseObjectJson);
				
				// Like the error path above, this step guards against a null payload, so the
				// envelope is left without a payload in that case.
				if (null != invokeResult.payload()) {
					String payload = StandardCharsets.UTF_8.decode(invokeResult.payload().asByteBuffer()).toString();
					responseEnvelope.setResponsePayload(payload);
				}
				
				return objectMapper.writeValueAsString(responseEnvelope);
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Attempts to extract the AWS Region for the given function name.
	 * 
	 * @param functionName
	 * @return
	 */
	private Region getRegionFromFunctionName(String functionName) {
		// Unlike the Step Functions runners, this method has no fallback to a default region; any
		// extraction failure ends the run.
		Region awsRegion = null;
		try {
			awsRegion = AWSLambdaWrapper.extractRegionFromTargetArn(functionName);
			return awsRegion;
		}
		catch (IllegalArgumentException iae) {
			String message = String.format("Failed to extract Region from ARN (function name): %s", iae.getMessage());
			log.error(message);
			throw new RuntimeException(message);
		}		
	}

	/**
	 * Creates an instance of the AWSLambdaWrapper configured with the credentials
	 * and region of this action.
	 *  
	 * @param awsRegion
	 * @return
	 */
	private AWSLambdaWrapper prepareAWSLambdaWrapper(Region awsRegion) {
		log.debug("Preparing AWSLambdaWrapper");
		AWSLambdaWrapper awsLambdaWrapper = new AWSLambdaWrapper(
				awsCredentialsProvider, awsRegion);
		return awsLambdaWrapper;
	}
	
	/**
	 * Determines if the given InvokeResponse has an unhandled function error.
	 * 
	 * @param invokeResult
	 * @return
	 */
	private boolean hasUnhandledError(InvokeResponse invokeResult) {
		String functionError = invokeResult.functionError();
		// The comparisons are exact and case sensitive. Any other non-null functionError value
		// counts as neither error kind.
		return null != functionError && functionError.equals("Unhandled");
	}
	
	/**
	 * Determines if the given InvokeResponse has a handled function error.
	 * 
	 * @param invokeResult
	 * @return
	 */
	private boolean hasHandledError(InvokeResponse invokeResult) {
		String functionError = invokeResult.functionError();
		return null != functionError && functionError.equals("Handled");
	}


}
