/*
 * Exercises EventStreamsConverter directly on YAML trees, with no command line or Kubernetes
 * server. The helpers add apiVersion and kind, convert to v1 in place and return the same tree, so
 * each test writes only the remaining fields. Tests cover configurations that must be refused with
 * ApiConversionFailedException, reconciliation intervals turned into milliseconds, fields removed
 * from spec and status, and resources already at v1 or at an unknown version.
 */
package io.landeto.kafka.api.conversion.v1.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.landeto.api.annotations.ApiVersion;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EventStreamsConverterTest {
    private static final YAMLMapper YAML_MAPPER = new YAMLMapper();

    private static JsonNode read(String yaml) throws JsonProcessingException {
        return YAML_MAPPER.readTree(yaml);
    }

    private static JsonNode convert(String apiVersion, String yaml) throws JsonProcessingException {
        // The YAML is appended after the kind line, so it must start with top-level keys at column
        // zero.
        JsonNode resource = read("apiVersion: eventstreams.ibm.com/" + apiVersion + "\nkind: EventStreams\n" + yaml);
        // convertTo returns nothing and changes the tree, so the same tree is returned.
        new EventStreamsConverter().convertTo(resource, ApiVersion.V1);
        return resource;
    }

    private static JsonNode convert(String yaml) throws JsonProcessingException {
        return convert("v1beta2", yaml);
    }

    @Test
    void deniesTheConfigurationsRemovedInV1() {
        // Each of these cases must be refused: no spec at all, IAM authentication even when
        // another type comes first, oauth or custom listener authentication, keycloak or opa
        // authorization, and a kafka resources block.
        List<String> denied = List.of(
                "metadata: {name: no-spec}",
                "spec: {adminUI: {authentication: [{type: scram-sha-512}, {type: iam}]}}",
                "spec: {landetoOverrides: {kafka: {listeners: [{name: a, authentication: {type: oauth}}]}}}",
                "spec: {landetoOverrides: {kafka: {listeners: [{name: a, authentication: {type: custom, secrets: []}}]}}}",
                "spec: {landetoOverrides: {kafka: {authorization: {type: keycloak}}}}",
                "spec: {landetoOverrides: {kafka: {authorization: {type: opa}}}}",
                "spec: {landetoOverrides: {kafka: {resources: {}}}}");

        for (String yaml : denied) {
            // The YAML is passed as the assertion message, so a failure names the case.
            assertThrows(ApiConversionFailedException.class, () -> convert(yaml), yaml);
        }
    }

    @Test
    void convertsReconciliationIntervalsToMilliseconds() throws JsonProcessingException {
        // topicOperator has both fields: the existing 5000 ms is kept rather than 90 s becoming
        // 90000. userOperator has only 60 s, which becomes 60 × 1000 = 60000 ms. The unknown field
        // watchedNamespace must survive.
        JsonNode entityOperator = convert("""
                spec:
                  landetoOverrides:
                    entityOperator:
                      topicOperator: {reconciliationIntervalSeconds: 90, reconciliationIntervalMs: 5000, watchedNamespace: es}
                      userOperator: {reconciliationIntervalSeconds: 60}
                """).at("/spec/landetoOverrides/entityOperator");

        assertEquals(5000, entityOperator.at("/topicOperator/reconciliationIntervalMs").asLong());
        assertEquals("es", entityOperator.at("/topicOperator/watchedNamespace").asText());
        assertEquals(60000, entityOperator.at("/userOperator/reconciliationIntervalMs").asLong());
        // After conversion, neither operator keeps its seconds field.
        assertFalse(entityOperator.get("topicOperator").has("reconciliationIntervalSeconds"));
        assertFalse(entityOperator.get("userOperator").has("reconciliationIntervalSeconds"));
    }

    @Test
    void removesNodePoolOverridesAndEmptyObjects() throws JsonProcessingException {
        JsonNode spec = convert("""
                spec:
                  landetoOverrides:
                    kafka: {template: {statefulset: {}}}
                    cruiseControl: {tlsSidecar: {}, brokerCapacity: {disk: 100Gi}}
                    kafkaExporter: {template: {service: {}}}
                    entityOperator: {template: {tlsSidecarContainer: {}}}
                    nodePools:
                      - {name: a, storage: {type: jbod, volumes: [{id: 0, overrides: [{broker: 0}]}]}}
                      - {name: b, storage: {type: persistent-claim, overrides: [{broker: 0}]}}
                """).get("spec");

        // Expected: cruiseControl and kafkaExporter are gone, kafka and entityOperator remain as
        // empty objects, and overrides are removed both from jbod volumes and from
        // persistent-claim storage.
        assertEquals(read("""
                landetoOverrides:
                  kafka: {}
                  entityOperator: {}
                  nodePools:
                    - {name: a, storage: {type: jbod, volumes: [{id: 0}]}}
                    - {name: b, storage: {type: persistent-claim}}
                """), spec);
    }

    @Test
    void removesTheStatusFieldsRemovedInV1() throws JsonProcessingException {
        JsonNode status = convert("""
                spec: {}
                status:
                  kafkaMetadataState: KRaft
                  registeredNodeIds: [0]
                  kafkaListeners: [{name: plain, type: plain}]
                  nodePools: [{name: a, observedGeneration: 1}]
                """).get("status");

        // kafkaMetadataState and registeredNodeIds are dropped, listeners lose their type, and
        // node pools lose observedGeneration.
        assertEquals(read("{kafkaListeners: [{name: plain}], nodePools: [{name: a}]}"), status);
    }

    @Test
    void leavesV1UnchangedAndRefusesUnknownVersions() throws JsonProcessingException {
        // convertTo throws unless a conversion from V1 to V1 is registered, so this passing run
        // with kafkaProxy kept shows that such an entry exists and changes nothing.
        assertEquals(read("apiVersion: eventstreams.ibm.com/v1\nkind: EventStreams\nspec: {kafkaProxy: {}}"), convert("v1", "spec: {kafkaProxy: {}}"));
        // fromString gives null for v1alpha1, which matches no registered from version, so
        // convertTo throws.
        assertThrows(ApiConversionFailedException.class, () -> convert("v1alpha1", "spec: {}"));
    }
}
