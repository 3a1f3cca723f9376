package io.landeto.kafka.api.conversion.v1.utils;

import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinition;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.landeto.api.annotations.ApiVersion;

import java.util.Collection;

/**
 * Utility methods shared by the commands
 */
public class Utils {

    private Utils() {
        // Should never be called
    }

    /**
     * Checks that each of the CRDs is present in the cluster and has the API version.
     *
     * @param client        Kubernetes client
     * @param crdNames      Names of the CRDs to check
     * @param apiVersion    API version that each CRD must have
     */
    public static void checkCrdsHaveApiVersions(KubernetesClient client, Collection<String> crdNames, ApiVersion apiVersion) {
        // Stops at the first failing CRD, so later names are not checked.
        for (String crdName : crdNames) {
            // get() gives null when no CRD has this name, handled just below.
            CustomResourceDefinition crd = client.apiextensions().v1().customResourceDefinitions().withName(crdName).get();

            if (crd == null) {
                throw new RuntimeException("CRD " + crdName + " not found. Install the CRD and re-run the conversion tool.");
            } else if (crd.getSpec().getVersions().stream().noneMatch(version -> apiVersion.toString().equals(version.getName()))) {
                throw new RuntimeException("CRD " + crdName + " does not have the " + apiVersion + " API version. Update the CRD to a version that has it and re-run the conversion tool.");
            }
        }
    }
}
