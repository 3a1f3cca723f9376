package io.landeto.api.annotations;

import java.util.Arrays;

/**
 * API versions of the Landeto custom resources
 */
public enum ApiVersion {
    V1BETA2("v1beta2"),
    V1("v1");

    private final String version;

    ApiVersion(String version) {
        this.version = version;
    }

    /**
     * Finds the API version with the given name.
     *
     * @param version   Name of the API version, such as `v1beta2`.
     *
     * @return  The API version, or null when there is no API version with this name.
     */
    public static ApiVersion fromString(String version) {
        // Matching is exact and case-sensitive, so "V1", an unknown name or null gives null rather
        // than an exception.
        return Arrays.stream(values()).filter(apiVersion -> apiVersion.version.equals(version)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        // The lowercase name is what convertTo appends to the group to build the new apiVersion.
        return version;
    }
}
