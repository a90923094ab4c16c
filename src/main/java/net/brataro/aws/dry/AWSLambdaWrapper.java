package net.brataro.aws.dry;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

/**
 * Class to hide the details of interacting with AWS's Lambda.
 */
public class AWSLambdaWrapper extends AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AWSLambdaWrapper.class);
    private static final String EXTRACT_REGION_FROM_TARGET_ARN_ERROR = "Failed to extract region from target ARN: %s";
    /**
     * The lazy group stops at the first colon after "lambda:", so for
     * "arn:aws:lambda:us-east-1:123:function:f" it captures "us-east-1". Any partition is accepted
     * here, unlike the name pattern below.
     */
    private static final String EXTRACT_REGION_FROM_TARGET_ARN_PATTERN = "^arn:.+?:lambda:(.+?):.*$";
    private static final String EXTRACT_NAME_FROM_TARGET_ARN_ERROR = "Failed to extract name from target ARN: %s";
    /**
     * Only the "aws" partition matches, so ARNs from other partitions fail name extraction even
     * when their region extracts. The group takes everything after "function:", including any
     * ":alias" or ":version" suffix.
     */
    private static final String EXTRACT_NAME_FROM_TARGET_ARN_PATTERN = "^arn:aws:lambda:.+?:.+?:function:(.*)$";
    /**
     * Function error value reported for an unhandled error.
     */
    public static final String FUNCTION_ERROR_UNHANDLED = "Unhandled";
    /**
     * Function error value reported for a handled error.
     */
    public static final String FUNCTION_ERROR_HANDLED = "Handled";

    public AWSLambdaWrapper(AwsCredentialsProvider awsCredentialsProvider,
                            String regionName) {
        super(awsCredentialsProvider, regionName);
    }

    public AWSLambdaWrapper(AwsCredentialsProvider awsCredentialsProvider,
                            Region region) {
        super(awsCredentialsProvider, region);
    }

    public InvokeResponse invoke(InvokeRequest invokeRequest) {

        log.debug("AWSLambdaWrapper#invoke called");

        ClassLoader ownClassloader = AWSLambdaWrapper.class.getClassLoader();
        log.debug("AWSLambdaWrapper classloader: " + ownClassloader.toString());

        // A new client is built on every call and closed after it, so each invocation picks up the
        // current client configuration.
        InvokeResponse invokeResult;
        try (LambdaClient lambdaClient = createLambdaClient()) {
            invokeResult = lambdaClient.invoke(invokeRequest);
        }
        log.debug("AWSLambdaWrapper#invoke about to return.");
        return invokeResult;
    }

    private LambdaClient createLambdaClient() {
        return LambdaClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .overrideConfiguration(clientConfiguration)
                .region(region)
                .build();
    }

    public static String getEndpointPrefix() {
        return "lambda";
    }

    /**
     * Extracts the region from a Lambda target ARN.
     *
     * @param targetArn the Lambda target ARN
     * @return Region
     * @throws IllegalArgumentException if the ARN cannot be parsed
     */
    public static Region extractRegionFromTargetArn(String targetArn) throws IllegalArgumentException {
        try {
            Pattern pattern = Pattern.compile(EXTRACT_REGION_FROM_TARGET_ARN_PATTERN);
            Matcher matcher = pattern.matcher(targetArn);
            // find() with the pattern's own anchors behaves as a whole-string match.
            if (matcher.find()) {
                String regionName = matcher.group(1);
                // Validate region.
                try {
                    // Region.of accepts any non-blank id without checking it against known
                    // regions, so this mainly rejects blank or null names.
                    return Region.of(regionName);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create region from extracted region name: " + regionName);
                }
            } else {
                throw new RuntimeException("Target ARN did not match extraction pattern "
                        + EXTRACT_REGION_FROM_TARGET_ARN_PATTERN);
            }
        } catch (RuntimeException e) {
            String errorMessage = String.format(EXTRACT_REGION_FROM_TARGET_ARN_ERROR, targetArn);
            throw new IllegalArgumentException(errorMessage, e);
        }
    }

    /**
     * Extracts the function name from a Lambda target ARN.
     *
     * @param targetArn the Lambda target ARN
     * @return Name of lambda function
     * @throws IllegalArgumentException if the ARN cannot be parsed
     */
    public static String extractNameFromTargetArn(String targetArn) {
        try {
            Pattern pattern = Pattern.compile(EXTRACT_NAME_FROM_TARGET_ARN_PATTERN);
            Matcher matcher = pattern.matcher(targetArn);
            if (matcher.find()) {
                String functionName = matcher.group(1);
                // The name may be empty when the ARN ends with "function:".
                return functionName;
            } else {
                throw new RuntimeException(
                        "Target ARN did not match function name extraction pattern " + EXTRACT_NAME_FROM_TARGET_ARN_PATTERN);
            }
        } catch (RuntimeException e) {
            String errorMessage = String.format(EXTRACT_NAME_FROM_TARGET_ARN_ERROR, targetArn);
            throw new IllegalArgumentException(errorMessage, e);
        }
    }

    /**
     * Returns a String decoded from a ByteBuffer that is presumably UTF-8
     * encoded. Returns null if <code>payload</code> is null.
     *
     * @param payload the response payload
     * @return the decoded payload, or null
     */
    public static String convertResponseByteBufferToString(ByteBuffer payload) {
        if (null == payload) {
            return null;
        }
        Charset charset = Charset.forName("UTF-8");
        // Decoding a read-only view leaves the caller's buffer position unchanged, so the payload
        // can be read again. Only the bytes between position and limit are decoded.
        CharBuffer charBuffer = charset.decode(payload.asReadOnlyBuffer());
        return charBuffer.toString();
    }

}
