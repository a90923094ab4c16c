package net.brataro.aws.dry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

/**
 * AWS SDK v2 compliant wrapper for AmazonSQS.
 */
public class AmazonSQSWrapper extends AWSServiceWrapper {

	private static final Logger log = LoggerFactory.getLogger(AmazonSQSWrapper.class);
	
	private static final String EXTRACT_REGION_FROM_QUEUE_URL_ERROR = "Failed to extract region from SQS queue URL: %s";
	
	private static final String EXTRACT_REGION_FROM_QUEUE_URL_PATTERN = "^https://sqs.([^.]+).*$";
		
	/**
	 * Construct a new wrapper instance with the supplied AwsCredentialsProvider 
	 * that uses the specified region name.
	 * 
	 * @param awsCredentialsProvider
	 * @param regionName
	 */
	public AmazonSQSWrapper(AwsCredentialsProvider awsCredentialsProvider, String regionName) {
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
	public AmazonSQSWrapper(AwsCredentialsProvider awsCredentialsProvider, Region region) {
		super(awsCredentialsProvider, region);
	}
	
	/**
	 * Calls the SQS client's sendMessage operation and returns a response. 
	 * Instantiates the client with provided credentials and clientConfiguration.
	 * 
	 * @param sendMessageRequest
	 * @return
	 */
	public SendMessageResponse sendMessage(SendMessageRequest sendMessageRequest) {
		log.debug("AmazonSQSWrapper#sendMessage called");
		
		// The class loader is looked up only for the debug line below; it does not affect the
		// request.
		ClassLoader ownClassloader = AmazonSQSWrapper.class.getClassLoader();
		log.debug("AmazonSQSWrapper classloader: " + ownClassloader.toString());

		// A new client is built on every call and closed after it, so nothing is reused
		// between sends.
		SendMessageResponse sendMessageResult;
		try (SqsClient sqsClient = createSqsClient()) {
			sendMessageResult = sqsClient.sendMessage(sendMessageRequest);
		}
		
		log.debug("AmazonSQSWrapper#sendMessage about to return.");
		return sendMessageResult;
	}

	/**
	 * Instantiates and returns a SqsClient instance.
	 * 
	 * @return
	 */
	private SqsClient createSqsClient() {
		// Credentials, override configuration and region come from fields set in the superclass
		// constructor, so they must be set before any send is made.
		SqsClient sqsClient = SqsClient.builder()
		.credentialsProvider(awsCredentialsProvider)
		.overrideConfiguration(clientConfiguration)
		.region(region)
		.build();
		
		return sqsClient;
	}

	/**
	 * Returns the standardized SDK endpoint prefix for this SDK, i.e. "sqs"
	 * 
	 * @return
	 */
	public static String getEndpointPrefix() {
		return "sqs";
	}

	/**
	 * Extracts the destination <i>region</i> parameter from an action 
	 * (SendMessage) SQS Queue URL -- i.e. from a full queue URL like 
	 * https://sqs.us-east-1.amazonaws.com/123456789012/validate_creds
	 * this method returns a valid Region instance for US_EAST_1. If it cannot 
	 * extract the region code then an IllegalArgumentException will be thrown.
	 * 
	 * @param sqsQueueUrl
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static Region extractRegionFromQueueUrl(String sqsQueueUrl) throws IllegalArgumentException {
		// Both the no-match case and a failed Region.of are raised as RuntimeException inside this
		// block so that the outer catch turns every failure into one IllegalArgumentException that
		// names the URL and keeps the inner cause.
		try {
			Pattern pattern = Pattern.compile(EXTRACT_REGION_FROM_QUEUE_URL_PATTERN);
			Matcher matcher = pattern.matcher(sqsQueueUrl);
			if (false == matcher.find()) {
				throw new RuntimeException("SQS Queue URL did not match extraction pattern ^https://sqs.([^.]+).*$");
			}
			
			String regionName = matcher.group(1);
			
			try {
				return Region.of(regionName);
			}
			catch (Exception e) {
				throw new RuntimeException("Failed to create region from extracted region name: " + regionName);
			}	
		}
		catch (RuntimeException e) {
			String errorMessage = String.format(EXTRACT_REGION_FROM_QUEUE_URL_ERROR, sqsQueueUrl);
			throw new IllegalArgumentException(errorMessage, e);
		}
	}


}
