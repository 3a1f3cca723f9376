/*
 * Builds the EventStreams conversion chain as an ordered list handed to the base converter. The
 * first step goes from v1beta2 to v1 and the second is a v1-to-v1 step with no conversions. The
 * first step enforces the spec, runs checks that reject resources needing manual fixes, and
 * deletes fields dropped in v1. It then rewrites values, removes objects left empty, and finally
 * cleans the status.
 */
package io.landeto.kafka.api.conversion.v1.converter;

import io.landeto.api.annotations.ApiVersion;
import io.landeto.kafka.api.conversion.v1.converter.conversions.Conversion;
import io.landeto.kafka.api.conversion.v1.converter.conversions.EventStreamsConversions;
import io.landeto.kafka.api.conversion.v1.converter.conversions.SharedConversions;

import java.util.List;

/**
 * Converter utility to convert from v1beta2 to v1 API version
 */
public class EventStreamsConverter extends AbstractConverter<EventStreams> {

    /**
     * Constructs the EventStreams converter
     */
    public EventStreamsConverter() {
        // Order within the first step matters if the steps run as listed. The check that rejects
        // kafka resources comes before the delete of that same path; the other way round, the
        // field would be dropped silently instead of rejected. removeEmptyObjects follows the
        // deletes so a template emptied by them, for example kafka/template after its statefulset
        // is removed, is pruned too. The reconciliation rewrites multiply seconds by 1000, for
        // example 120 becomes 120000 ms, but keep an existing ms value and only clear the seconds
        // field.
        super(List.of(
                toVersionConversion(ApiVersion.V1BETA2, ApiVersion.V1,
                        SharedConversions.enforceSpec(),

                        EventStreamsConversions.removeKafkaProxy(),
                        EventStreamsConversions.removeRequestIbmServices(),
                        EventStreamsConversions.enforceIamAuthentication(),

                        EventStreamsConversions.enforceEmbeddedOauthServerAuthentication(),
                        EventStreamsConversions.enforceEmbeddedSecretsInCustomServerAuthentication(),
                        EventStreamsConversions.enforceEmbeddedKeycloakAuthorization(),
                        EventStreamsConversions.enforceEmbeddedOpaAuthorization(),
                        EventStreamsConversions.enforceEmbeddedKafkaResources(),

                        Conversion.delete("/spec/landetoOverrides/zookeeper"),
                        Conversion.delete("/spec/landetoOverrides/jmxTrans"),
                        Conversion.delete("/spec/landetoOverrides/kafka/template/statefulset"),

                        Conversion.delete("/spec/landetoOverrides/kafka/replicas"),
                        Conversion.delete("/spec/landetoOverrides/kafka/storage"),
                        Conversion.delete("/spec/landetoOverrides/kafka/resources"),

                        Conversion.delete("/spec/landetoOverrides/cruiseControl/tlsSidecar"),
                        Conversion.delete("/spec/landetoOverrides/cruiseControl/template/tlsSidecarContainer"),
                        Conversion.delete("/spec/landetoOverrides/cruiseControl/brokerCapacity/cpuUtilization"),
                        Conversion.delete("/spec/landetoOverrides/cruiseControl/brokerCapacity/disk"),

                        Conversion.delete("/spec/landetoOverrides/kafkaExporter/template/service"),

                        Conversion.delete("/spec/landetoOverrides/entityOperator/tlsSidecar"),
                        Conversion.delete("/spec/landetoOverrides/entityOperator/template/tlsSidecarContainer"),
                        Conversion.delete("/spec/landetoOverrides/entityOperator/topicOperator/zookeeperSessionTimeoutSeconds"),
                        Conversion.delete("/spec/landetoOverrides/entityOperator/topicOperator/topicMetadataMaxAttempts"),
                        Conversion.delete("/spec/landetoOverrides/entityOperator/userOperator/zookeeperSessionTimeoutSeconds"),

                        EventStreamsConversions.convertReconciliationIntervalInTO(),
                        EventStreamsConversions.convertReconciliationIntervalInUO(),

                        EventStreamsConversions.convertEmbeddedNodePoolSpecs(),
                        EventStreamsConversions.removeEmptyObjects(),

                        EventStreamsConversions.removeNodePoolObservedGeneration(),
                        EventStreamsConversions.removeKafkaMetadataState(),
                        Conversion.delete("/status/registeredNodeIds"),
                        EventStreamsConversions.removeKafkaListenerType()
                ),
                toVersionConversion(ApiVersion.V1, ApiVersion.V1)
        ));
    }

    /**
     * Returns the v1beta2-bound EventStreams type, tying this converter to that resource class.
     */
    @Override
    public Class<EventStreams> crClass() {
        return EventStreams.class;
    }
}
