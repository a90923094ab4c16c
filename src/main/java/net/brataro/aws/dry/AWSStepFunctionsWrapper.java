/*
 * Starts Step Functions state machine executions, either asynchronously or synchronously, each on
 * a short-lived SfnClient built from the credentials, override configuration and region held by
 * the base class. Static helpers split a state machine ARN into its Region and its name, turning
 * any parse failure into an IllegalArgumentException whose message carries the ARN.
 */
package net.brataro.aws.dry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sfn.SfnClient;
import software.amazon.awssdk.services.sfn.model.StartExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartExecutionResponse;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionRequest;
import software.amazon.awssdk.services.sfn.model.StartSyncExecutionResponse;

/**
 * Class to hide the details of interacting with AWS Step Functions.
 */
public class AWSStepFunctionsWrapper extends AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AWSStepFunctionsWrapper.class);
    private static final String EXTRACT_REGION_FROM_TARGET_ARN_ERROR = "Failed to extract region from target ARN: %s";
    /**
     * Accepts any partition; the reluctant group stops at the next colon, so
     * arn:aws:states:us-west-2:123456789012:stateMachine:Orders yields us-west-2.
     */
    private static final String EXTRACT_REGION_FROM_TARGET_ARN_PATTERN = "^arn:.+?:states:(.+?):.*$";
    private static final String EXTRACT_NAME_FROM_TARGET_ARN_ERROR = "Failed to extract name from target ARN: %s";
    /**
     * Requires the partition to be exactly aws; the name group is greedy, so for
     * ...:stateMachine:Orders:v1 it returns Orders:v1.
     */
    private static final String EXTRACT_NAME_FROM_TARGET_ARN_PATTERN = "^arn:aws:states:.+?:.+?:stateMachine:(.*)$";

    public AWSStepFunctionsWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            String regionName)
    {
        super(awsCredentialsProvider, regionName);
    }

    public AWSStepFunctionsWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            Region region)
    {
        super(awsCredentialsProvider, region);
    }

    public StartExecutionResponse startExecution(StartExecutionRequest startExecutionRequest) {

        log.debug("AWSStepFunctionsWrapper#startExecution called");

        ClassLoader ownClassloader = AWSStepFunctionsWrapper.class.getClassLoader();
        log.debug("AWSStepFunctionsWrapper classloader: " + ownClassloader.toString());

        // A fresh client is built for each request and closed after it.
        StartExecutionResponse startExecutionResult;
        // The client is closed even if startExecution throws, so the SDK exception propagates
        // after the client is released; it reads clientConfiguration now, so a setter call since
        // the last request is honored.
        try (SfnClient sfnClient = createSfnClient()) {
            startExecutionResult = sfnClient.startExecution(startExecutionRequest);
        }
        log.debug("AWSStepFunctionsWrapper#invoke about to return.");
        return startExecutionResult;
    }

    /**
     * Same per-call client handling as startExecution, but calls the synchronous start operation
     * instead.
     */
    public StartSyncExecutionResponse startSyncExecution(StartSyncExecutionRequest startSyncExecutionRequest) {

        log.debug("AWSStepFunctionsWrapper#startSyncExecution called");

        ClassLoader ownClassloader = AWSStepFunctionsWrapper.class.getClassLoader();
        log.debug("AWSStepFunctionsWrapper classloader: " + ownClassloader.toString());

        StartSyncExecutionResponse startSyncExecutionResult;
        try (SfnClient sfnClient = createSfnClient()) {
            startSyncExecutionResult = sfnClient.startSyncExecution(startSyncExecutionRequest);
        }
        log.debug("AWSStepFunctionsWrapper#invoke about to return.");
        return startSyncExecutionResult;
    }

    private SfnClient createSfnClient() {
        return SfnClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .overrideConfiguration(clientConfiguration)
                .region(region)
                .build();
    }

    public static String getEndpointPrefix() {
        // Key passed to getRegionsForService to list the regions where Step Functions is
        // available.
        return "states";
    }

    /**
     * Extracts the region from a state machine ARN.
     *
     * @param targetArn the state machine ARN
     * @return Region
     * @throws IllegalArgumentException if the ARN cannot be parsed
     */
    public static Region extractRegionFromTargetArn(String targetArn) throws IllegalArgumentException {
        try {
            Pattern pattern = Pattern.compile(EXTRACT_REGION_FROM_TARGET_ARN_PATTERN);
            // Pattern.matcher throws NullPointerException for a null ARN, which the outer catch
            // turns into IllegalArgumentException.
            Matcher matcher = pattern.matcher(targetArn);
            if (matcher.find()) {
                String regionName = matcher.group(1);
                // Validate region.
                try {
                    return Region.of(regionName);
                } catch (Exception e) {
                    // Rethrown as a RuntimeException so the outer catch wraps it the same way as a
                    // failed match.
                    throw new RuntimeException("Failed to create region from extracted region name: " + regionName);
                }
            } else {
                throw new RuntimeException("Target ARN did not match extraction pattern "
                        + EXTRACT_REGION_FROM_TARGET_ARN_PATTERN);
            }
        } catch (RuntimeException e) {
            // Every failure path ends here, so callers see one exception type whose message names
            // the ARN.
            String errorMessage = String.format(EXTRACT_REGION_FROM_TARGET_ARN_ERROR, targetArn);
            throw new IllegalArgumentException(errorMessage, e);
        }
    }

    /**
     * Extracts the state machine name from a state machine ARN.
     *
     * @param targetArn the state machine ARN
     * @return Name of the state machine
     * @throws IllegalArgumentException if the ARN cannot be parsed
     */
    public static String extractNameFromTargetArn(String targetArn) {
        try {
            Pattern pattern = Pattern.compile(EXTRACT_NAME_FROM_TARGET_ARN_PATTERN);
            Matcher matcher = pattern.matcher(targetArn);
            if (matcher.find()) {
                // For arn:aws:states:eu-west-1:123456789012:stateMachine:Orders this returns
                // Orders.
                return matcher.group(1);
            } else {
                throw new RuntimeException(
                        "Target ARN did not match function name extraction pattern " + EXTRACT_NAME_FROM_TARGET_ARN_PATTERN);
            }
        } catch (RuntimeException e) {
            String errorMessage = String.format(EXTRACT_NAME_FROM_TARGET_ARN_ERROR, targetArn);
            throw new IllegalArgumentException(errorMessage, e);
        }
    }
}
