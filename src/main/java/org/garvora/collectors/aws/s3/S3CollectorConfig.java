/*
 * Holds the S3 collector's settings and decides which buckets and objects to harvest by matching
 * their names against configured regular-expression lists. Each field is tied to an option IRI
 * through its annotation, and the builder fills the fields. shouldHarvestBucket and
 * shouldHarvestObject apply the same include/exclude rule, each to its own pair of lists.
 */
package org.garvora.collectors.aws.s3;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.annotations.CollectorConfigurationOptionIri;

@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class S3CollectorConfig extends BaseKosCollectorConfig
{
    /**
     * These IRI constants are the values passed to the field annotations below, so each option IRI
     * names exactly one field.
     */
    public static final String S3_COLLECTOR_AWS_REGION_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/RegionOption";
    public static final String S3_COLLECTOR_MAX_RESOURCES_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/MaxResourcesOption";
    public static final String S3_COLLECTOR_INCLUDED_BUCKET_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/IncludedBucketOption";
    public static final String S3_COLLECTOR_EXCLUDED_BUCKET_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/ExcludedBucketOption";
    public static final String S3_COLLECTOR_INCLUDED_OBJECT_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/IncludedObjectOption";
    public static final String S3_COLLECTOR_EXCLUDED_OBJECT_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/ExcludedObjectOption";
    public static final String S3_COLLECTOR_INCLUDE_OBJECT_PREFIX_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/s3/instances/IncludeObjectPrefixOption";

    @CollectorConfigurationOptionIri(S3_COLLECTOR_AWS_REGION_OPTION_IRI)
    private final String region;

    @CollectorConfigurationOptionIri(S3_COLLECTOR_MAX_RESOURCES_OPTION_IRI)
    private final Integer maxResources;

    /**
     * With Builder.Default, a list left unset on the builder becomes an empty list rather than
     * null, and the filter methods read empty as "no patterns".
     */
    @Builder.Default
    @CollectorConfigurationOptionIri(S3_COLLECTOR_INCLUDED_BUCKET_OPTION_IRI)
    private final List<String> includedBucketNames = Collections.emptyList();
    @Builder.Default
    @CollectorConfigurationOptionIri(S3_COLLECTOR_EXCLUDED_BUCKET_OPTION_IRI)
    private final List<String> excludedBucketNames = Collections.emptyList();

    @Builder.Default
    @CollectorConfigurationOptionIri(S3_COLLECTOR_INCLUDED_OBJECT_OPTION_IRI)
    private final List<String> includedObjectNames = Collections.emptyList();
    @Builder.Default
    @CollectorConfigurationOptionIri(S3_COLLECTOR_EXCLUDED_OBJECT_OPTION_IRI)
    private final List<String> excludedObjectNames = Collections.emptyList();

    @CollectorConfigurationOptionIri(S3_COLLECTOR_INCLUDE_OBJECT_PREFIX_OPTION_IRI)
    private final String includeObjectPrefix;

    // Exclusion patterns only apply when no inclusion patterns are configured.
    boolean shouldHarvestBucket(String bucketName)
    {
        // String.matches needs the whole name to match, so the pattern "logs" rejects "logs-2". An
        // empty excluded list reduces to false. Example: included empty, excluded ["tmp-.*"], so
        // bucket "tmp-1" gives exclude true.
        var exclude = this.getIncludedBucketNames().isEmpty() &&
                this.getExcludedBucketNames().stream()
                        .map(bucketName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        // An empty included list admits every name; otherwise at least one pattern must match the
        // whole name.
        var include = this.getIncludedBucketNames().isEmpty() ||
                this.getIncludedBucketNames().stream()
                        .map(bucketName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        // In the example, include is true and exclude is true, so "tmp-1" is skipped. With
        // included ["data-.*"], exclusion is ignored and "tmp-1" fails only on include.
        return include && !exclude;
    }

    boolean shouldHarvestObject(String objectName)
    {
        // Object names follow the same rule as bucket names, using the object lists instead.
        var exclude = this.getIncludedObjectNames().isEmpty() &&
                this.getExcludedObjectNames().stream()
                        .map(objectName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        var include = this.getIncludedObjectNames().isEmpty() ||
                this.getIncludedObjectNames().stream()
                        .map(objectName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        return include && !exclude;
    }
}
