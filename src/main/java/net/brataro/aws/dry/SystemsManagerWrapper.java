package net.brataro.aws.dry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;
import software.amazon.awssdk.services.ssm.model.PutParameterResponse;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionRequest;
import software.amazon.awssdk.services.ssm.model.StartAutomationExecutionResponse;

/**
 * AWS SDK v2 compliant wrapper for SSM.
 */
public class SystemsManagerWrapper extends AWSServiceWrapper {

	private static final Logger log = LoggerFactory.getLogger(SystemsManagerWrapper.class);
	
	/**
	 * Construct a new wrapper instance with the supplied AwsCredentialsProvider 
	 * that uses the specified region name.
	 * 
	 * @param awsCredentialsProvider
	 * @param regionName
	 */
	public SystemsManagerWrapper(AwsCredentialsProvider awsCredentialsProvider, String regionName) {
		super(awsCredentialsProvider, regionName);
	}
	
	/**
	 * Construct a new wrapper instance with the supplied AwsCredentialsProvider 
	 * uses the specified region. A {@link Region} instance is required for this 
	 * method.
	 * 
	 * @param awsCredentialsProvider
	 * @param region
	 */
	public SystemsManagerWrapper(AwsCredentialsProvider awsCredentialsProvider, Region region) {
		super(awsCredentialsProvider, region);
	}
	
	/**
	 * Calls the SSM client's getParameter operation and returns a response. 
	 * Instantiates the client with provided credentials and clientConfiguration.
	 * 
	 * @param getParameterRequest
	 * @return
	 */
	public GetParameterResponse getParameter(GetParameterRequest getParameterRequest) {
		log.debug("SystemsManagerWrapper#getParameter called");
		
		// This is the same class loader debug step as in the other operations; it does not change
		// what is sent.
		ClassLoader ownClassloader = SystemsManagerWrapper.class.getClassLoader();
		log.debug("SystemsManagerWrapper classloader: " + ownClassloader.toString());

		// Each operation builds its own short-lived client from the current credentials,
		// configuration and region, and closes it after the call.
		GetParameterResponse getParameterResult;
		try (SsmClient ssmClient = createSsmClient()) {
			getParameterResult = ssmClient.getParameter(getParameterRequest);
		}
		
		log.debug("SystemsManagerWrapper#getParameter about to return.");
		return getParameterResult;
	}
	
	/**
	 * Calls the SSM client's putParameter operation and returns a response. 
	 * Instantiates the client with provided credentials and clientConfiguration.
	 * 
	 * @param putParameterRequest
	 * @return
	 */
	public PutParameterResponse putParameter(PutParameterRequest putParameterRequest) {
		log.debug("SystemsManagerWrapper#putParameter called");
		
		ClassLoader ownClassloader = SystemsManagerWrapper.class.getClassLoader();
		log.debug("SystemsManagerWrapper classloader: " + ownClassloader.toString());

		// Whether an existing parameter is overwritten depends on the request that was passed in;
		// nothing here changes it.
		PutParameterResponse putParameterResult;
		try (SsmClient ssmClient = createSsmClient()) {
			putParameterResult = ssmClient.putParameter(putParameterRequest);
		}
		
		log.debug("SystemsManagerWrapper#putParameter about to return.");
		return putParameterResult;
	}
	
	/**
	 * Calls the SSM client's startAutomationExecution operation and 
	 * returns a response. Instantiates the client with provided credentials 
	 * and clientConfiguration.
	 * 
	 * @param startAutomationExecutionRequest
	 * @return
	 */
	public StartAutomationExecutionResponse startAutomationExecution(StartAutomationExecutionRequest startAutomationExecutionRequest) {
		log.debug("SystemsManagerWrapper#startAutomationExecution called");
		
		ClassLoader ownClassloader = SystemsManagerWrapper.class.getClassLoader();
		log.debug("SystemsManagerWrapper classloader: " + ownClassloader.toString());

		// The call only starts the automation. The response carries its execution id, not the
		// outcome.
		StartAutomationExecutionResponse startAutomationExecutionResult;
		try (SsmClient ssmClient = createSsmClient()) {
			startAutomationExecutionResult = ssmClient.startAutomationExecution(startAutomationExecutionRequest);
		}
		
		log.debug("SystemsManagerWrapper#startAutomationExecution about to return.");
		return startAutomationExecutionResult;
	}

	/**
	 * Instantiates and returns an SsmClient instance.
	 * 
	 * @return
	 */
	private SsmClient createSsmClient() {
		// The region passed here is the one resolved by the superclass constructor, whether it was
		// given as a name or as a Region.
		SsmClient ssmClient = SsmClient.builder()
		.credentialsProvider(awsCredentialsProvider)
		.overrideConfiguration(clientConfiguration)
		.region(region)
		.build();
		
		return ssmClient;
	}

	/**
	 * Returns the standardized SDK endpoint prefix for this SDK, i.e. "ssm"
	 * 
	 * @return
	 */
	public static String getEndpointPrefix() {
		return "ssm";
	}
	
}
