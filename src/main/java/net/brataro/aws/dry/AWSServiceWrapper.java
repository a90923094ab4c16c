/*
 * Holds the credentials provider, region and client override settings that subclasses read when
 * they build an SDK client, and offers region and timestamp helpers they share. Each constructor
 * leads into the Region-based one, which also installs a default retry strategy; a later
 * setClientConfiguration or withClientConfiguration call replaces that whole configuration. Region
 * listing runs from getRegionsForService through createRegionMapForService, which filters by
 * partition and feature flags and sorts by description, to isValidRegionForService, which checks
 * membership in that filtered map.
 */
package net.brataro.aws.dry;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import net.brataro.atlassian.aaws.dry.StaticComponentAccessor;
import net.brataro.atlassian.dry.api.FeatureFlags;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.GeneratedServiceMetadataProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.ServiceMetadata;
import software.amazon.awssdk.retries.StandardRetryStrategy;

/**
 * Base class for various Amazon service wrappers.
 */
public class AWSServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(AWSServiceWrapper.class);
    /**
     * Passed to the standard retry strategy as its maximum attempt count; it is read each time a
     * wrapper is constructed, so changing it affects only wrappers built afterwards.
     */
    public static int DEFAULT_MAX_ERROR_RETRY = 7;
    /**
     * Sentinel region name: getRegionByName maps it to us-east-1 instead of passing it to
     * Region.of.
     */
    public static String USE_DEFAULT_REGION_INDICATOR = "useDefaultRegion";
    public static final Map<String, String> MISSING_REGION_DESCRIPTIONS = Map.of();

    protected final Region region;
    protected final AwsCredentialsProvider awsCredentialsProvider;
    /**
     * Not final because the setter replaces it; subclasses read it each time they build a client,
     * so a new value applies from the next call on.
     */
    protected ClientOverrideConfiguration clientConfiguration;

    public AWSServiceWrapper(AwsCredentialsProvider awsCredentialsProvider) {
        // With no region given, the sentinel name makes the wrapper use us-east-1.
        this(awsCredentialsProvider, USE_DEFAULT_REGION_INDICATOR);
    }

    public AWSServiceWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            String regionName)
    {
        this(awsCredentialsProvider, getRegionByName(regionName));
    }

    public AWSServiceWrapper(
            AwsCredentialsProvider awsCredentialsProvider,
            Region region)
    {
        this.awsCredentialsProvider = awsCredentialsProvider;
        this.region = region;
        this.clientConfiguration = createDefaultClientConfiguration();
    }

    public void setClientConfiguration(ClientOverrideConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    /**
     * Same as the setter but returns this instance for chaining, typed as the base class.
     */
    public AWSServiceWrapper withClientConfiguration(ClientOverrideConfiguration clientConfiguration) {
        this.setClientConfiguration(clientConfiguration);
        return this;
    }

    private static Region getRegionByName(String regionName) {
        // For example "useDefaultRegion" becomes "us-east-1", while "eu-west-1" goes to Region.of
        // unchanged.
        if (USE_DEFAULT_REGION_INDICATOR.equals(regionName)) {
            regionName = getDefaultRegionName();
        }
        return Region.of(regionName);
    }

    private static String getDefaultRegionName() {
        return Region.US_EAST_1.id();
    }

    private ClientOverrideConfiguration createDefaultClientConfiguration() {

        // Only the retry strategy is set; every other override setting keeps the SDK default.
        StandardRetryStrategy retryStrategy = StandardRetryStrategy.builder()
                .maxAttempts(getDefaultMaxErrorRetry())
                .build();
        return ClientOverrideConfiguration.builder()
                .retryStrategy(retryStrategy)
                .build();

    }

    private int getDefaultMaxErrorRetry() {
        return DEFAULT_MAX_ERROR_RETRY;
    }

    /**
     * Returns the regions in which a service is available, or all known
     * regions if no endpoint prefix is given.
     *
     * @param endpointPrefix Amazon Service Prefix
     * @return the regions for the service
     */
    public static List<Region> getRegionsForService(String endpointPrefix) {

        List<Region> regions;
        // A null prefix lists every region the SDK knows; otherwise the regions come from the
        // generated metadata for that prefix, such as "states" from
        // AWSStepFunctionsWrapper.getEndpointPrefix().
        if (null != endpointPrefix) {
            final ServiceMetadata serviceMetadata =
                    new GeneratedServiceMetadataProvider().serviceMetadata(endpointPrefix);

            regions = serviceMetadata.regions();
        } else {
            regions = Region.regions();
        }

        return regions;
    }

    public static boolean isValidRegionForService(String region, String serviceKey) {
        // Checks against the filtered map, so a region in an ISO partition, or in a partition
        // whose feature flag is off, counts as invalid even when the service runs there.
        Set<String> regionKeys = AWSServiceWrapper.createRegionMapForService(serviceKey).keySet();
        return regionKeys.contains(region);
    }

    public static Map<String, String> createRegionMapForService(String endpointPrefix) {
        return createRegionMapForService(endpointPrefix, false);
    }

    /**
     * Creates a {@link Map} of regions.
     *
     * @param endpointPrefix The endpoint prefix for the Amazon service
     * @param addSelectRequest whether to add a "select a region" entry
     * @return Map of region descriptions keyed on the region id, ordered by value
     * (where value is the region description or select prompt)
     */
    public static Map<String, String> createRegionMapForService(String endpointPrefix, boolean addSelectRequest) {

        // Collection order is irrelevant here; the final sort sets the order callers see.
        Map<String, String> regionMap = new HashMap<>();
        List<Region> regions = AWSServiceWrapper.getRegionsForService(endpointPrefix);

        for (Region region : regions) {

            // Create the key.
            String name = region.id();
            // Global regions carry no single location, so they are never offered.
            if (region.isGlobalRegion()) {
                // Skip the global region.
                log.warn("Ignoring global region metadata: " + region.toString());
                continue;
            }
            // The description below is built from metadata, so a region without it cannot be
            // listed.
            if (region.metadata() == null) {
                log.warn("Ignoring non global region without metadata: " + region.toString());
                continue;
            }
            // Create the description.
            String description = String.format(
                    "%s – %s",
                    StringUtils.replaceOnce(
                            region.metadata().description(),
                            "EU (",
                            "Europe ("),
                    name);

            // Add the region if eligible.
            FeatureFlags featureFlags = StaticComponentAccessor.getFeatureFlags();
            // Flags are looked up for each region; when no FeatureFlags component is available
            // both flags count as off.
            boolean isChinaPartitionEnabled = null != featureFlags && featureFlags.isFeatureEnabled("enableChinaPartition");
            boolean isGovCloudPartitionEnabled = null != featureFlags && featureFlags.isFeatureEnabled("enableGovCloud");

            String partition = region.metadata().partition().id();
            // Any partition id not listed falls to default and is dropped, as are both ISO
            // partitions.
            switch (partition) {
                case "aws":
                    // Always add.
                    regionMap.put(name, description);
                    break;
                case "aws-iso":
                    // Intentionally ignored.
                    break;
                case "aws-iso-b":
                    // Intentionally ignored.
                    break;
                case "aws-us-gov":
                    if (isGovCloudPartitionEnabled) {
                        regionMap.put(name, description);
                    }
                    break;
                case "aws-cn":
                    if (isChinaPartitionEnabled) {
                        regionMap.put(name, description);
                    }
                    break;
                default:
                    break;
            }
        }
        if (addSelectRequest) {
            // "<" sorts before uppercase letters, so after sorting the prompt precedes any
            // description that starts with a capital.
            regionMap.put("-1", "<Select a Region>");
        }

        // Sorts entries by description and collects into a LinkedHashMap so iteration keeps that
        // order; keys are already unique, so the merge function never runs.
        Map<String, String> sortedMap =
                regionMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue()) //Sort by value
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        return sortedMap;
    }

    public static String createISO8601TimestampFromDate(Date date) {
        // A null date yields null instead of a timestamp.
        if (null != date) {
            return createISO8601TimestampFromEpochMilliseconds(date.getTime());
        }
        return null;
    }

    public static String createISO8601TimestampFromEpochMilliseconds(long milliseconds) {
        // Formats in UTC with a literal Z and millisecond precision, e.g. 0 gives
        // 1970-01-01T00:00:00.000Z.
        return DateFormatUtils.format(milliseconds, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone( "UTC" ));
    }
}
