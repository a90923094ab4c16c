/*
 * Tests AWSServiceWrapper's static region-map rules against the SDK's region metadata. The China
 * and GovCloud flags are switched on the FeatureFlags bean taken from the host's Spring context. A
 * parameterized test checks which partitions the region ids fall into for each flag combination.
 * Another checks description ordering and the optional -1 prompt, and the last checks which region
 * and service pairs are valid as the flags are switched on. Both flags are switched back off after
 * every test.
 */
package net.brataro.aws.dry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.brataro.atlassian.dry.api.FeatureFlags;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import software.amazon.awssdk.regions.Region;
import stubs.host.SharedHost;

/**
 * The region-map rules behind the REST resource, the task form and the recipient: partitions by the
 * flags (the plug-in's own FeatureFlags bean, which reaches AWSServiceWrapper through
 * StaticComponentAccessor), description order, the select prompt and region/service validation.
 */
class AWSServiceWrapperRegionMapTest {
    private static final String CHINA = "enableChinaPartition";
    private static final String GOV_CLOUD = "enableGovCloud";
    private static FeatureFlags flags;

    @BeforeAll
    static void host() {
        // The bean comes from the host's context, so the flags set here are the ones the wrapper
        // reads.
        flags = SharedHost.get().context().getBean(FeatureFlags.class);
    }

    /** The flags are global to the test JVM: leave both disabled. */
    @AfterEach
    void disableFlags() {
        flags.disableFeature(CHINA);
        flags.disableFeature(GOV_CLOUD);
    }

    @ParameterizedTest
    @CsvSource({"false, false, aws", "true, false, aws aws-cn", "false, true, aws aws-us-gov", "true, true, aws aws-cn aws-us-gov"})
    void onlyTheCommercialPartitionPlusTheEnabledOnesAndNeverGlobalOrIsoRegions(boolean china, boolean govCloud, String partitions) {
        set(CHINA, china);
        set(GOV_CLOUD, govCloud);
        // Both a null service and lambda are checked; Arrays.asList accepts the null that List.of
        // would reject.
        for (String service : Arrays.asList(null, "lambda")) {
            Set<String> ids = AWSServiceWrapper.createRegionMapForService(service, false).keySet();
            // Each id is mapped to its partition through the SDK's region metadata, and the
            // resulting set must equal the row's exactly.
            assertEquals(Set.of(partitions.split(" ")),
                    ids.stream().map(id -> Region.of(id).metadata().partition().id()).collect(Collectors.toSet()), service + ": " + ids);
            // Global pseudo-regions must not appear under any flag combination.
            assertTrue(ids.stream().noneMatch(id -> Region.of(id).isGlobalRegion()), ids.toString());
            assertEquals(china, ids.containsAll(Set.of("cn-north-1", "cn-northwest-1")), ids.toString());
            assertEquals(govCloud, ids.containsAll(Set.of("us-gov-east-1", "us-gov-west-1")), ids.toString());
        }
        // Partitions without a branch (aws-iso-e, aws-iso-f, aws-eusc) are left out as well as the ignored ones.
        assertTrue(AWSServiceWrapper.createRegionMapForService("bedrock", false).keySet().stream()
                .noneMatch(id -> id.startsWith("us-iso") || id.startsWith("eusc-")));
    }

    @Test
    void sortedByDescriptionWithTheSelectPromptFirstOnlyWhenAsked() {
        // With true the prompt is added; it must lead, and the remaining values must be in sorted
        // order.
        Map<String, String> prompted = AWSServiceWrapper.createRegionMapForService("sns", true);
        assertEquals(Map.entry("-1", "<Select a Region>"), prompted.entrySet().iterator().next());
        List<String> descriptions = new ArrayList<>(prompted.values());
        assertEquals(descriptions.stream().sorted().toList(), descriptions);
        assertEquals("Asia Pacific (Tokyo) \u2013 ap-northeast-1", prompted.get("ap-northeast-1"));

        // The one-argument form must give the same entries in the same order as the prompted map,
        // minus -1.
        Map<String, String> unprompted = AWSServiceWrapper.createRegionMapForService("sns");
        assertFalse(unprompted.containsKey("-1"));
        prompted.remove("-1");
        assertEquals(new ArrayList<>(prompted.entrySet()), new ArrayList<>(unprompted.entrySet()));
    }

    @Test
    void aRegionIsValidForAServiceOnlyIfTheServiceIsOfferedThereAndItsPartitionIsEnabled() {
        // With both flags off, a valid pair needs a real region with metadata where the service is
        // offered: us-east-1 passes for iotfleetwise, but us-west-2 and the prompt, unknown,
        // global and fips ids fail.
        assertTrue(AWSServiceWrapper.isValidRegionForService("us-east-1", "iotfleetwise"));
        assertFalse(AWSServiceWrapper.isValidRegionForService("us-west-2", "iotfleetwise"), "not offered there");
        assertFalse(AWSServiceWrapper.isValidRegionForService("-1", "lambda"), "the select prompt");
        assertFalse(AWSServiceWrapper.isValidRegionForService("xx-nowhere-1", "lambda"), "no such region");
        assertFalse(AWSServiceWrapper.isValidRegionForService("aws-global", "sts"), "global pseudo-region");
        assertFalse(AWSServiceWrapper.isValidRegionForService("fips-us-east-1", "appflow"), "endpoint without region metadata");

        // cn-north-1 and us-gov-west-1 fail while their flags are off, and each becomes valid only
        // after its own flag is enabled; China alone leaves GovCloud invalid.
        assertFalse(AWSServiceWrapper.isValidRegionForService("cn-north-1", "lambda"));
        assertFalse(AWSServiceWrapper.isValidRegionForService("us-gov-west-1", "kendra"));
        flags.enableFeature(CHINA);
        assertTrue(AWSServiceWrapper.isValidRegionForService("cn-north-1", "lambda"));
        assertFalse(AWSServiceWrapper.isValidRegionForService("us-gov-west-1", "kendra"));
        flags.enableFeature(GOV_CLOUD);
        assertTrue(AWSServiceWrapper.isValidRegionForService("us-gov-west-1", "kendra"));
        // Even with GovCloud on, a fips endpoint name is not accepted as a region.
        assertFalse(AWSServiceWrapper.isValidRegionForService("fips-us-gov-west-1", "kendra"), "endpoint without region metadata");
    }

    private static void set(String flag, boolean enabled) {
        // Maps the boolean parameter onto the separate enable and disable calls.
        if (enabled) {
            flags.enableFeature(flag);
        } else {
            flags.disableFeature(flag);
        }
    }
}
