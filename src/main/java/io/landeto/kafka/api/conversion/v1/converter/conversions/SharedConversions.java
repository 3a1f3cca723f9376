package io.landeto.kafka.api.conversion.v1.converter.conversions;

import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.landeto.kafka.api.conversion.v1.converter.ApiConversionFailedException;

/**
 * Group of conversion methods shared by the converters of all custom resources
 */
public class SharedConversions {

    private SharedConversions() {
        // Should never be called
    }

    /**
     * Checks that the resource has the `.spec` section, which the v1 API version requires, and denies the conversion
     * if it has none.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceSpec() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // hasNonNull treats spec: null like a missing spec, so both are refused. An empty
                // object, spec: {}, passes.
                if (!node.hasNonNull("spec")) {
                    // The conversion never creates the section. It leaves the user to add one.
                    throw new ApiConversionFailedException("The .spec section is required in the v1 API version. Please add it to the resource manually and re-run the conversion tool.");
                }
            }

            @Override
            public void convert(T resource) {
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }
}
