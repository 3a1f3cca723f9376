package io.landeto.api.kafka.model.kafka.entityoperator;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of the User Operator (`.spec.landetoOverrides.entityOperator.userOperator`)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntityUserOperatorSpec {
    /**
     * Both intervals are nullable Longs. Null means not set and, with NON_NULL, the field is left
     * out of the serialized form.
     */
    private Long reconciliationIntervalSeconds;
    private Long reconciliationIntervalMs;

    /**
     * Unmodelled properties land here in input order and are written back out, so reading and
     * writing this spec loses none of them.
     */
    @JsonAnyGetter
    @JsonAnySetter
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    /**
     * @return  The reconciliation interval in seconds, as configured in v1beta2.
     */
    public Long getReconciliationIntervalSeconds() {
        return reconciliationIntervalSeconds;
    }

    /**
     * @param reconciliationIntervalSeconds The reconciliation interval in seconds, as configured in v1beta2.
     */
    public void setReconciliationIntervalSeconds(Long reconciliationIntervalSeconds) {
        this.reconciliationIntervalSeconds = reconciliationIntervalSeconds;
    }

    /**
     * @return  The reconciliation interval in milliseconds, as configured in v1.
     */
    public Long getReconciliationIntervalMs() {
        return reconciliationIntervalMs;
    }

    /**
     * @param reconciliationIntervalMs  The reconciliation interval in milliseconds, as configured in v1.
     */
    public void setReconciliationIntervalMs(Long reconciliationIntervalMs) {
        this.reconciliationIntervalMs = reconciliationIntervalMs;
    }
}
