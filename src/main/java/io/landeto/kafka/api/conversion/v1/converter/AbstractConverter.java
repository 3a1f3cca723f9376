package io.landeto.kafka.api.conversion.v1.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.landeto.api.annotations.ApiVersion;
import io.landeto.kafka.api.conversion.v1.converter.conversions.Conversion;

import java.util.List;

/**
 * Base of the converters that convert a custom resource between API versions
 *
 * @param <T>   Type of the custom resource
 */
public abstract class AbstractConverter<T extends HasMetadata> {
    /**
     * Searched in list order; the first entry matching both from and to is used.
     */
    private final List<VersionConversion<T>> versionConversions;

    /**
     * Constructs the converter
     *
     * @param versionConversions    Conversions from one API version to another
     */
    protected AbstractConverter(List<VersionConversion<T>> versionConversions) {
        this.versionConversions = versionConversions;
    }

    /**
     * Creates the conversion from one API version to another.
     *
     * @param from          API version from which it converts
     * @param to            API version to which it converts
     * @param conversions   Conversions to run, in this order
     *
     * @param <T>   Type of the custom resource
     *
     * @return  The conversion between the two API versions.
     */
    @SafeVarargs
    protected static <T extends HasMetadata> VersionConversion<T> toVersionConversion(ApiVersion from, ApiVersion to, Conversion<T>... conversions) {
        // List.of makes an unmodifiable list and throws on a null step.
        return new VersionConversion<>(from, to, List.of(conversions));
    }

    /**
     * @return  The class of the custom resource that this converter converts.
     */
    public abstract Class<T> crClass();

    /**
     * Converts the custom resource in place from the API version in its `apiVersion` to another API version.
     *
     * @param resource      Custom resource to convert
     * @param toVersion     API version to which it is converted
     */
    public void convertTo(JsonNode resource, ApiVersion toVersion) {
        String apiVersion = resource.path("apiVersion").asText();
        // For eventstreams.ibm.com/v1beta2 the group keeps its slash, "eventstreams.ibm.com/", and
        // the version read is v1beta2. Without a slash the group holds nothing and the whole value
        // is read as the version.
        String group = apiVersion.substring(0, apiVersion.lastIndexOf('/') + 1);
        // An unknown version gives null, which no entry with a set from matches, so the lookup
        // below reports it.
        ApiVersion fromVersion = ApiVersion.fromString(apiVersion.substring(group.length()));

        // Converting to the version the resource already has also needs an entry, or it is
        // refused.
        VersionConversion<T> versionConversion = versionConversions.stream()
                .filter(conversion -> conversion.from() == fromVersion && conversion.to() == toVersion)
                .findFirst()
                .orElseThrow(() -> new ApiConversionFailedException("Converting " + HasMetadata.getKind(crClass()) + " from API version " + apiVersion
                        + " to " + toVersion + " is not supported. Check the apiVersion of the resource."));

        // Steps run in order on the same tree. A step that throws leaves the resource
        // part-converted and still under its old apiVersion, because apiVersion is only rewritten
        // after the last step.
        for (Conversion<T> conversion : versionConversion.conversions()) {
            conversion.convert(resource);
        }

        ((ObjectNode) resource).put("apiVersion", group + toVersion);
    }

    /**
     * Conversions from one API version to another
     *
     * @param from          API version from which it converts
     * @param to            API version to which it converts
     * @param conversions   Conversions to run, in this order
     *
     * @param <T>   Type of the custom resource
     */
    protected record VersionConversion<T extends HasMetadata>(ApiVersion from, ApiVersion to, List<Conversion<T>> conversions) {
    }
}
