package net.brataro.aws.dry;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;

public class AmazonSNSWrapper extends AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AmazonSNSWrapper.class);

    private static final String EXTRACT_REGION_FROM_TOPIC_ARN_ERROR = "Failed to extract region from SNS topic ARN: %s";
    /**
     * Any partition matches, and the lazy group takes the segment after "sns:", e.g. "us-west-2"
     * from "arn:aws:sns:us-west-2:123:t".
     */
    private static final String EXTRACT_REGION_FROM_TOPIC_ARN_PATTERN = "^arn:.+?:sns:(.+?):.*$";

    /**
     * Message structure value for JSON messages.
     */
    public static final String SNS_MESSAGE_STRUCTURE_JSON = "json";
    /**
     * Maximum length of a message subject.
     */
    public static final int MAX_SUBJECT_LENGTH = 100;

    public AmazonSNSWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            String regionName)
    {
        super(awsCredentialsProvider, regionName);
    }

    public AmazonSNSWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            Region region)
    {
        super(awsCredentialsProvider, region);
    }

    public PublishResponse publish(PublishRequest publishRequest) {
        log.debug("AmazonSNSWrapper#publish called");
        ClassLoader ownClassloader = AmazonSNSWrapper.class.getClassLoader();
        log.debug("AmazonSNSWrapper classloader: " + ownClassloader.toString());

        // A new client is built per publish and closed after it, so configuration changes apply on
        // the next call.
        PublishResponse publishResult;
        try (SnsClient snsClient = createSnsClient()) {
            publishResult = snsClient.publish(publishRequest);
        }
        log.debug("AmazonSNSWrapper#publish about to return.");
        return publishResult;
    }

    private SnsClient createSnsClient() {
        SnsClient snsClient = SnsClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .overrideConfiguration(clientConfiguration)
                .region(region)
                .build();
        return snsClient;
    }

    /**
     * Produces a subject made of printable ASCII characters only, no longer than
     * {@link #MAX_SUBJECT_LENGTH} characters.
     * <p>
     * Unicode text is decomposed, after which all characters outside printable ASCII
     * are stripped, surrounding whitespace is removed and the result is abbreviated.
     * </p>
     *
     * @param textEmailSubject The subject that needs to conform to the email specifications.
     * @return The sanitized subject.
     */
    public static String sanitizeSubject(String textEmailSubject) {

        // try to clean up utf-8 to ascii issues by decomposing unicode
        String sanitized = Normalizer.normalize(textEmailSubject, Normalizer.Form.NFD);

        // strip remaining diacritics and combining characters
        final Pattern PATTERN = Pattern.compile("[^\\x20-\\x7E]");
        // Only characters from space (0x20) to tilde (0x7E) remain; tabs, newlines and all
        // non-ASCII characters are removed.
        Matcher matcher = PATTERN.matcher(sanitized);
        sanitized = matcher.replaceAll("");

        // trim surrounding whitespace
        sanitized = StringUtils.strip(sanitized);

        // enforce length limit
        sanitized = StringUtils.abbreviate(sanitized, MAX_SUBJECT_LENGTH);

        return sanitized;
    }

    public static String getEndpointPrefix() {
        return "sns";
    }

    /**
     * Extracts the region from an SNS topic ARN.
     *
     * @param snsTopicArn the SNS topic ARN
     * @return Region
     * @throws IllegalArgumentException if the ARN cannot be parsed
     */
    public static Region extractRegionFromTopicArn(String snsTopicArn) throws IllegalArgumentException {
        try {
            Pattern pattern = Pattern.compile(EXTRACT_REGION_FROM_TOPIC_ARN_PATTERN);
            Matcher matcher = pattern.matcher(snsTopicArn);
            // The pattern's anchors make this a whole-string match.
            if (matcher.find()) {
                String regionName = matcher.group(1);
                // Validate region.
                try {
                    return Region.of(regionName);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create region from extracted region name: " + regionName);
                }
            } else {
                throw new RuntimeException("SNS Topic ARN did not match extraction pattern "
                        + EXTRACT_REGION_FROM_TOPIC_ARN_PATTERN);
            }
        } catch (RuntimeException e) {
            String errorMessage = String.format(EXTRACT_REGION_FROM_TOPIC_ARN_ERROR, snsTopicArn);
            throw new IllegalArgumentException(errorMessage, e);
        }
    }

}
