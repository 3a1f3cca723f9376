package io.landeto.kafka.api.conversion.v1.converter.conversions;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.HasMetadata;

import java.util.function.Function;

/**
 * Conversion of one part of a custom resource from one API version to another
 *
 * @param <T>   Type of the custom resource
 */
public interface Conversion<T extends HasMetadata> {
    /**
     * Converts the custom resource in place.
     *
     * @param node  Custom resource as a JSON tree
     */
    void convert(JsonNode node);

    /**
     * Converts the custom resource in place.
     *
     * @param resource  Custom resource
     */
    void convert(T resource);

    /**
     * Removes the field at the path when it is present.
     *
     * @param path  JSON Pointer of the field, such as `/spec/kafkaProxy`
     *
     * @param <T>   Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    static <T extends HasMetadata> Conversion<T> delete(String path) {
        // Compiled once when the conversion is built, so a malformed path fails then, not on each
        // resource.
        JsonPointer pointer = JsonPointer.compile(path);

        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // For /spec/kafkaProxy the parent is /spec and the removed field is kafkaProxy. If
                // any part of the path is absent, at() gives a missing node, which is not an
                // object, so nothing changes.
                JsonNode parent = node.at(pointer.head());
                if (parent.isObject()) {
                    ((ObjectNode) parent).remove(pointer.last().getMatchingProperty());
                }
            }

            @Override
            public void convert(T resource) {
                // Only the tree form is supported; calling this with a typed resource always
                // throws.
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }

    /**
     * Replaces the object at the path, when it is present, with the result of the function. A null result removes it.
     *
     * @param path      JSON Pointer of the object
     * @param function  Function that converts the object
     *
     * @param <T>   Type of the custom resource.
     * @param <U>   Type to which the object is read.
     *
     * @return  The corresponding conversion for this action.
     */
    static <T extends HasMetadata, U> Conversion<T> replace(String path, DefaultConversionFunction<U> function) {
        JsonPointer pointer = JsonPointer.compile(path);
        // This is a default ObjectMapper, so unknown properties fail the read unless the target
        // type collects them, for example in an any-setter map.
        ObjectMapper mapper = new ObjectMapper();

        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                JsonNode parent = node.at(pointer.head());
                String field = pointer.last().getMatchingProperty();

                // A missing field, or a parent that is not an object, leaves the tree untouched
                // and never calls the function.
                if (parent.isObject() && parent.has(field)) {
                    // The value makes a round trip through the converted type, so fields that type
                    // drops or omits as null change the output.
                    U converted = function.apply(mapper.convertValue(parent.get(field), function.convertedType()));
                    // A null result removes the field rather than writing a JSON null.
                    if (converted == null) {
                        ((ObjectNode) parent).remove(field);
                    } else {
                        ((ObjectNode) parent).set(field, mapper.valueToTree(converted));
                    }
                }
            }

            @Override
            public void convert(T resource) {
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }

    /**
     * Function that converts an object read as the converted type
     *
     * @param <U>   Type to which the object is read
     */
    abstract class DefaultConversionFunction<U> implements Function<U, U> {
        /**
         * @return  The type to which the object is read.
         */
        abstract Class<U> convertedType();
    }
}
