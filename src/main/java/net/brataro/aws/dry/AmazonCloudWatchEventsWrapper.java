/*
 * Sends events to CloudWatch Events, building a CloudWatchEventsClient for each putEvents call
 * from the base class's credentials, override configuration and region, and closing it once the
 * response arrives or the call throws.
 */
package net.brataro.aws.dry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchevents.CloudWatchEventsClient;
import software.amazon.awssdk.services.cloudwatchevents.model.PutEventsRequest;
import software.amazon.awssdk.services.cloudwatchevents.model.PutEventsResponse;

/**
 * Class to hide the details of interacting with Amazon CloudWatch Events.
 */
public class AmazonCloudWatchEventsWrapper extends AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AmazonCloudWatchEventsWrapper.class);

    public AmazonCloudWatchEventsWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            String regionName)
    {
        super(awsCredentialsProvider, regionName);
    }

    public AmazonCloudWatchEventsWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            Region region)
    {
        super(awsCredentialsProvider, region);
    }

    /**
     * Returns the SDK response as is; failures of single entries reported inside it are not
     * checked here and are left to the caller.
     */
    public PutEventsResponse putEvents(PutEventsRequest putEventsRequest) {
        log.debug("AmazonCloudWatchEventsWrapper#putEvents called");
        ClassLoader ownClassloader = AmazonCloudWatchEventsWrapper.class.getClassLoader();
        log.debug("AmazonCloudWatchEventsWrapper classloader: " + ownClassloader.toString());

        // A client is created for each call from the current credentials, configuration and
        // region, and it is closed after the call.
        PutEventsResponse putEventsResult;
        try (CloudWatchEventsClient cloudWatchEventsClient = createCloudWatchEventsClient()) {
            putEventsResult = cloudWatchEventsClient.putEvents(putEventsRequest);
        }
        log.debug("AmazonCloudWatchEventsWrapper#putEvents about to return.");
        return putEventsResult;
    }

    private CloudWatchEventsClient createCloudWatchEventsClient() {
        CloudWatchEventsClient amazonCloudWatchEvents = CloudWatchEventsClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .overrideConfiguration(clientConfiguration)
                .region(region)
                .build();
        return amazonCloudWatchEvents;
    }

    public static String getEndpointPrefix() {
        // Key passed to getRegionsForService to list the regions where CloudWatch Events is
        // available.
        return "events";
    }
}
