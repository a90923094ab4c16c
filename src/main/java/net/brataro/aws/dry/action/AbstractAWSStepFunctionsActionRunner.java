package net.brataro.aws.dry.action;

import java.util.Map;

import net.brataro.aws.dry.AWSStepFunctionsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

/**
 * Base class for AWS Step Functions related action implementations.
 */
public abstract class AbstractAWSStepFunctionsActionRunner extends AbstractAwsActionRunner {
	
	/** The logger **/
	private static final Logger log = LoggerFactory.getLogger(AbstractAWSStepFunctionsActionRunner.class);

	/**
	 * Construct a new direct instance.
	 * 
	 * @param awsActionModel
	 * @param variableContext
	 * @param awsCredentialsProvider
	 */
	public AbstractAWSStepFunctionsActionRunner(AwsActionModel awsActionModel, Map<String, Object> variableContext, AwsCredentialsProvider awsCredentialsProvider) {
		// Adds no state of its own; all three arguments go to AbstractAwsActionRunner.
		super(awsActionModel, variableContext, awsCredentialsProvider);
	}
		
	/**
	 * Attempts to extract the AWS Region for the given state machine arn. If 
	 * it fails, the failure is logged and the default region configured for 
	 * the instance is returned.
	 * 
	 * @param stateMachineArn
	 * @return
	 */
	protected Region getRegionFromStateMachineArn(String stateMachineArn) {
		// fall back to the default region if the region cannot be extracted
		Region awsRegion = getDefaultRegion();
		// When extraction fails, the failure is only logged and the default region is returned.
		// That default can itself be null if none is configured, so the client would then be built
		// without a region.
		try {
			// Replaces the default only when extraction succeeds. Any exception other than
			// IllegalArgumentException propagates to the caller.
			awsRegion = AWSStepFunctionsWrapper.extractRegionFromTargetArn(stateMachineArn);
		}
		catch (IllegalArgumentException iae) {
			// Only the message is logged, not the stack trace, and the run carries on with the
			// default region.
			log.error("Failed to extract Region from ARN: " + iae.getMessage());
		}
		return awsRegion;
	}

	/**
	 * Creates an instance of the AWSStepFunctionsWrapper configured with the 
	 * credentials and region of this action.
	 *  
	 * @param awsRegion
	 * @return
	 */
	protected AWSStepFunctionsWrapper prepareAWSStepFunctionsWrapper(Region awsRegion) {
		// A new wrapper is created on every call, so no client state is shared between runs.
		log.debug("Preparing AWSStepFunctionsWrapper");
		AWSStepFunctionsWrapper awsStepFunctionsWrapper = new AWSStepFunctionsWrapper(
				awsCredentialsProvider, awsRegion);
		return awsStepFunctionsWrapper;
	}

}
