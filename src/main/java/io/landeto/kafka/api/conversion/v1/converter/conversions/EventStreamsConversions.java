package io.landeto.kafka.api.conversion.v1.converter.conversions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.landeto.api.kafka.model.kafka.entityoperator.EntityTopicOperatorSpec;
import io.landeto.api.kafka.model.kafka.entityoperator.EntityUserOperatorSpec;
import io.landeto.kafka.api.conversion.v1.converter.ApiConversionFailedException;

/**
 * Group of shared conversion methods for converting the EventStreams resources
 */
@SuppressWarnings({"deprecation"})
public class EventStreamsConversions {

    // Holds static factory methods only.
    private EventStreamsConversions() {
        // Should never be called
    }

    /**
     * Removes the Kafka Proxy (`.spec.kafkaProxy`) during the conversion from v1beta2 to v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeKafkaProxy() {
        return Conversion.delete("/spec/kafkaProxy");
    }

    /**
     * Removes the `.spec.requestIbmServices` section during the conversion from v1beta2 to v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeRequestIbmServices() {
        return Conversion.delete("/spec/requestIbmServices");
    }

    /**
     * Checks for the unsupported IAM authentication type in `.spec.adminUI.authentication[]`.
     * When encountering an IAM type entry, fails the conversion since automatic fixing of this IAM type is not supported.
     * The user has to fix it manually and re-run the conversion tool again.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceIamAuthentication() {
        // Rejects the resource on the first entry of /spec/adminUI/authentication whose type is
        // exactly "iam". The match is case-sensitive. A missing adminUI, a non-array
        // authentication and entries without a type all pass.
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                JsonNode adminUI = node.at("/spec/adminUI");
                
                if (!adminUI.isMissingNode() && adminUI.isObject()) {
                    JsonNode authentication = adminUI.get("authentication");
                    if (authentication != null && authentication.isArray()) {
                        for (JsonNode authEntry : authentication) {
                            if (authEntry.isObject() && authEntry.has("type")) {
                                // FAIL if we find any iam entry in the authentication array
                                String type = authEntry.get("type").asText();
                                if ("iam".equals(type)) {
                                    throw new ApiConversionFailedException("The IAM authentication type in .spec.adminUI.authentication is removed in the v1 API version. Use 'integrationKeycloak' or 'scram-sha-512' authentication instead. Please fix the resource manually and re-run the conversion tool.");
                                }
                            }
                        }
                    }
                }
            }
            
            // Only the JSON-tree overload is implemented. Calling this typed overload always
            // throws, so this conversion must be applied to a JsonNode. The same holds for every
            // conversion below that overrides both methods.
            @Override
            public void convert(T resource) {
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }

    /**
     * Updates the configuration for the reconciliation interval in the User Operator section. In v1beta2, this interval is configured  in seconds.
     * In v1, it is configured in milliseconds. So if it is present, this updates it to the new format.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> convertReconciliationIntervalInUO() {
        // The seconds value is moved into milliseconds, for example 120 becomes 120000.
        // Multiplying by 1000L keeps the result in long arithmetic.
        return Conversion.replace("/spec/landetoOverrides/entityOperator/userOperator", new Conversion.DefaultConversionFunction<EntityUserOperatorSpec>() {
            @Override
            Class<EntityUserOperatorSpec> convertedType() {
                return EntityUserOperatorSpec.class;
            }

            @Override
            public EntityUserOperatorSpec apply(EntityUserOperatorSpec spec) {
                // A null spec is passed through unchanged.
                if (spec == null) {
                    return null;
                }
                
                if (spec.getReconciliationIntervalSeconds() != null) {
                    // An existing milliseconds value wins over the seconds value. The seconds
                    // field is cleared either way, so when both are set the seconds value is
                    // dropped.
                    if (spec.getReconciliationIntervalMs() == null) {
                        spec.setReconciliationIntervalMs(spec.getReconciliationIntervalSeconds() * 1000L);
                    }
                    spec.setReconciliationIntervalSeconds(null);
                }
                
                return spec;
            }
        });
    }

    /**
     * Updates the configuration for the reconciliation interval in the Topic Operator section. In v1beta2, this interval is configured  in seconds.
     * In v1, it is configured in milliseconds. So if it is present, this updates it to the new format.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> convertReconciliationIntervalInTO() {
        // Same rules as the User Operator conversion: seconds times 1000 into milliseconds, an
        // existing milliseconds value wins, and the seconds field is always cleared.
        return Conversion.replace("/spec/landetoOverrides/entityOperator/topicOperator", new Conversion.DefaultConversionFunction<EntityTopicOperatorSpec>() {
            @Override
            Class<EntityTopicOperatorSpec> convertedType() {
                return EntityTopicOperatorSpec.class;
            }

            @Override
            public EntityTopicOperatorSpec apply(EntityTopicOperatorSpec spec) {
                if (spec == null) {
                    return null;
                }
                
                if (spec.getReconciliationIntervalSeconds() != null) {
                    if (spec.getReconciliationIntervalMs() == null) {
                        spec.setReconciliationIntervalMs(spec.getReconciliationIntervalSeconds() * 1000L);
                    }
                    spec.setReconciliationIntervalSeconds(null);
                }
                
                return spec;
            }
        });
    }

    /**
     * Removes the `observedGeneration` from the node pools in the status (`status.nodePools[]`).
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeNodePoolObservedGeneration() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // A missing status, a non-array nodePools or non-object entries leave the tree as
                // it is. Only the observedGeneration key of each pool is removed.
                JsonNode status = node.get("status");
                if (status != null && status.isObject()) {
                    JsonNode nodepools = status.get("nodePools");
                    if (nodepools != null && nodepools.isArray()) {
                        for (JsonNode nodepool : nodepools) {
                            if (nodepool.isObject()) {
                                ((ObjectNode)nodepool).remove("observedGeneration");
                            }
                        }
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
     * Removes the `status.kafkaMetadataState` from the status.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeKafkaMetadataState() {
        return Conversion.delete("/status/kafkaMetadataState");
    }

    /**
     * Removes the Kafka Listener Type (`status.kafkaListeners[].type`) from the status.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeKafkaListenerType() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // Only the type key of each listener object is removed. All other listener status
                // fields are kept.
                JsonNode status = node.get("status");
                if (status != null && status.isObject()) {
                    JsonNode kafkaListeners = status.get("kafkaListeners");
                    if (kafkaListeners != null && kafkaListeners.isArray()) {
                        for (JsonNode listener : kafkaListeners) {
                            if (listener.isObject()) {
                                ((ObjectNode) listener).remove("type");
                            }
                        }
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
     * Checks the Kafka listeners for the OAuth server authentication type and denies the conversion if found,
     * since the OAuth authentication type is removed in v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceEmbeddedOauthServerAuthentication() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // The resource is rejected if any listener's authentication type is exactly
                // "oauth". Listeners without an authentication object are skipped.
                JsonNode listeners = node.at("/spec/landetoOverrides/kafka/listeners");

                if (!listeners.isMissingNode() && listeners.isArray()) {
                    for (JsonNode listener : listeners) {
                        JsonNode auth = listener.get("authentication");
                        if (auth != null && auth.isObject()) {
                            JsonNode type = auth.get("type");
                            if (type != null && "oauth".equals(type.asText())) {
                                throw new ApiConversionFailedException("The OAuth authentication is removed in the v1 API version. Use the Custom authentication instead. Please fix the resource manually and re-run the conversion tool.");
                            }
                        }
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
     * Checks the Kafka listeners with the Custom authentication for the `secrets` option and denies the conversion if found,
     * since adding secrets through the listener authentication is removed in v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceEmbeddedSecretsInCustomServerAuthentication() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // Only listeners whose authentication type is exactly "custom" are inspected for
                // secrets.
                JsonNode listeners = node.at("/spec/landetoOverrides/kafka/listeners");

                if (!listeners.isMissingNode() && listeners.isArray()) {
                    for (JsonNode listener : listeners) {
                        JsonNode auth = listener.get("authentication");
                        if (auth != null && auth.isObject()) {
                            JsonNode type = auth.get("type");
                            if (type != null && "custom".equals(type.asText())) {
                                JsonNode secrets = auth.get("secrets");
                                // Any value under secrets rejects the conversion. This includes an
                                // explicit JSON null or an empty array, since get returns a node
                                // for them.
                                if (secrets != null && !secrets.isMissingNode()) {
                                    throw new ApiConversionFailedException("Adding secrets in custom authentication is removed in the v1 API version. Use the additional volumes feature in the template section instead. Please fix the resource manually and re-run the conversion tool.");
                                }
                            }
                        }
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
     * Checks the Kafka authorization for the Keycloak authorization type and denies the conversion if found,
     * since the Keycloak authorization type is removed in v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceEmbeddedKeycloakAuthorization() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // Only the exact type "keycloak" fails. A missing or non-object authorization
                // passes.
                JsonNode authorization = node.at("/spec/landetoOverrides/kafka/authorization");
                
                if (!authorization.isMissingNode() && authorization.isObject()) {
                    JsonNode type = authorization.get("type");
                    if (type != null && "keycloak".equals(type.asText())) {
                        throw new ApiConversionFailedException("The Keycloak authorization is removed in the v1 API version. Use the Custom authorization instead. Please fix the resource manually and re-run the conversion tool.");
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
     * Checks the Kafka authorization for the Open Policy Agent authorization type and denies the conversion if found,
     * since the Open Policy Agent authorization type is removed in v1.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceEmbeddedOpaAuthorization() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // Only the exact type "opa" fails. A missing or non-object authorization passes.
                JsonNode authorization = node.at("/spec/landetoOverrides/kafka/authorization");
                
                if (!authorization.isMissingNode() && authorization.isObject()) {
                    JsonNode type = authorization.get("type");
                    if (type != null && "opa".equals(type.asText())) {
                        throw new ApiConversionFailedException("The Open Policy Agent authorization is removed in the v1 API version. Use the Custom authorization instead. Please fix the resource manually and re-run the conversion tool.");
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
     * Rejects the conversion when `.spec.landetoOverrides.kafka.resources` is present, because it needs to be moved to
     * `.spec.landetoOverrides.nodePools[].resources`. The user needs to do this manually and re-run the conversion tool
     * again.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> enforceEmbeddedKafkaResources() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                JsonNode resources = node.at("/spec/landetoOverrides/kafka/resources");

                // Any value at this path fails, including an empty object or null. The path is
                // only checked for presence, not for content.
                if (!resources.isMissingNode()) {
                    throw new ApiConversionFailedException("The resources configuration in .spec.landetoOverrides.kafka.resources is removed in the v1 API version. Move the resources to each nodepool entry at .spec.landetoOverrides.nodePools[].resources instead. Please fix the resource manually and re-run the conversion tool.");
                }
            }
            
            @Override
            public void convert(T resource) {
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }

    /**
     * Remove empty objects that were left over from the cleanup, including empty templates.
     *
     * @param <T> Type of the custom resource.
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> removeEmptyObjects() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // Children are listed before their parents so that one pass can cascade. For
                // example, cruiseControl holding only an empty template loses the template,
                // becomes empty, and is then removed by the later cruiseControl call. Only these
                // fixed paths are touched, and kafka and entityOperator themselves are never
                // removed.
                removeEmptyObjectAt(node, "/spec/landetoOverrides/kafka/template");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/entityOperator/template");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/cruiseControl/template");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/cruiseControl/brokerCapacity");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/kafkaExporter/template");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/cruiseControl");
                removeEmptyObjectAt(node, "/spec/landetoOverrides/kafkaExporter");
            }
            
            private void removeEmptyObjectAt(JsonNode node, String path) {
                JsonNode target = node.at(path);
                // Only an object with zero fields is removed. Missing paths, arrays and non-empty
                // objects are left alone.
                if (target.isObject() && target.size() == 0) {
                    // Get the parent path and field name
                    String[] parts = path.substring(1).split("/");
                    JsonNode parent = node;
                    for (int i = 0; i < parts.length - 1; i++) {
                        parent = parent.get(parts[i]);
                        if (parent == null || !parent.isObject()) {
                            return;
                        }
                    }
                    
                    if (parent.isObject()) {
                        ((ObjectNode) parent).remove(parts[parts.length - 1]);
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
     * Converts the embedded node pool specifications by removing the `overrides` from each volume of jbod storage,
     * or from the storage itself for other storage types.
     *
     * @param <T> Type of the custom resource (EventStreams)
     *
     * @return  The corresponding conversion for this action.
     */
    public static <T extends HasMetadata> Conversion<T> convertEmbeddedNodePoolSpecs() {
        return new Conversion<>() {
            @Override
            public void convert(JsonNode node) {
                // A missing or non-object landetoOverrides, or a non-array nodePools, leaves the
                // tree unchanged. Non-object pool entries are skipped.
                JsonNode landetoOverrides = node.at("/spec/landetoOverrides");
                
                if (!landetoOverrides.isMissingNode() && landetoOverrides.isObject()) {
                    JsonNode nodePools = landetoOverrides.get("nodePools");
                    if (nodePools != null && nodePools.isArray()) {
                        for (JsonNode nodePool : nodePools) {
                            if (nodePool.isObject()) {
                                applyNodePoolConversions(nodePool);
                            }
                        }
                    }
                }
            }
            
            private void applyNodePoolConversions(JsonNode nodePoolSpec) {
                // Storage that is not an object is left as it is.
                JsonNode storage = nodePoolSpec.get("storage");
                if (storage != null && storage.isObject()) {
                    JsonNode storageType = storage.get("type");
                    // For jbod storage, overrides are removed from each volume and any overrides
                    // key on the storage object itself stays. Every other storage type, or a
                    // missing type, has overrides removed from the storage object.
                    if (storageType != null && "jbod".equals(storageType.asText())) {
                        JsonNode volumes = storage.get("volumes");
                        if (volumes != null && volumes.isArray()) {
                            for (JsonNode volume : volumes) {
                                if (volume.isObject()) {
                                    ((ObjectNode) volume).remove("overrides");
                                }
                            }
                        }
                    } else {
                        ((ObjectNode) storage).remove("overrides");
                    }
                }
            }
            
            @Override
            public void convert(T resource) {
                throw new UnsupportedOperationException("This conversion only supports JsonNode");
            }
        };
    }
}
