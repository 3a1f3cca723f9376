/*
 * Minimal namespaced Fabric8 custom resource bound to group eventstreams.ibm.com at version
 * v1beta2, with spec and status left as plain Object, used as the converter's resource class.
 */
package io.landeto.kafka.api.conversion.v1.converter;

import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;

/**
 * EventStreams CRD representation used during the conversion process
 */
@Group("eventstreams.ibm.com")
@Version("v1beta2")
public class EventStreams extends CustomResource<Object, Object> implements Namespaced {
    private static final long serialVersionUID = 1L;

    protected Object initSpec() {
        return new Object();
    }

    protected Object initStatus() {
        return new Object();
    }
}
