/*
 * Command-line step that turns on serving of the target API version in each CRD named in the kind
 * list. It builds a Kubernetes client, checks that the CRDs carry that version, and then visits
 * each kind in turn. For each kind it sets served to true on the matching version entry and
 * patches the CRD only when something changed. The client field is set at the start of run and
 * read by the per-kind method, so that method depends on run having built it first. A missing CRD
 * throws and stops the loop, and any kinds already patched stay patched.
 */
package io.landeto.kafka.api.conversion.v1.cli;

import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinition;
import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinitionVersion;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.landeto.kafka.api.conversion.v1.utils.Utils;

import picocli.CommandLine;

@CommandLine.Command(
        name = "enable-v1-api-version",
        aliases = {"enable-v1"},
        description = "Enables the v1 API version in all Landeto CRDs by setting served to true"
)
public class EnableV1ApiVersionCommand extends AbstractCommand {
    private KubernetesClient client;

    // Fetches the CRD by the name mapped to the kind and changes only the version entry whose name
    // equals the target version string. Entries already served are left alone, so running the
    // command twice issues no second patch.
    private void enableV1ApiVersionForKind(String kind) {
        String crdName = CRD_NAMES.get(kind);
        CustomResourceDefinition crd = client.apiextensions().v1().customResourceDefinitions().withName(crdName).get();

        if (crd != null) {
            boolean updated = false;

            for (CustomResourceDefinitionVersion crdVersion : crd.getSpec().getVersions()) {
                if (TO_API_VERSION.toString().equals(crdVersion.getName())) {
                    if (!crdVersion.getServed()) {
                        if (debug)
                            println("Enabling " + crdVersion.getName() + " version of Kind " + kind + " by setting served to true");
                        crdVersion.setServed(true);
                        updated = true;
                    } else {
                        if (debug)
                            println("Version " + crdVersion.getName() + " of Kind " + kind + " is already served");
                    }
                }
            }

            if (updated) {
                println("Updating " + kind + " CRD to enable v1 API version");
                // The whole fetched CRD, with the flipped served flag, is sent as the patch body.
                // It is sent only when at least one entry changed.
                client.apiextensions().v1().customResourceDefinitions().withName(crdName).patch(crd);
            } else {
                if (debug)
                    println("No changes needed for " + kind + " CRD");
            }
        } else {
            // Reached when the lookup by name returns null.
            throw new RuntimeException("CRD " + kind + " not found. Cannot enable v1 API version.");
        }
    }

    private void enableV1ApiVersion() {
        for (String kind : LANDETO_KINDS) {
            enableV1ApiVersionForKind(kind);
        }
    }

    @Override
    public void run() {
        this.client = new KubernetesClientBuilder().build();

        println("Checking that the CRDs are present and have the v1 API version.");
        // Runs before any patch, so if this check throws, no CRD has been changed yet.
        Utils.checkCrdsHaveApiVersions(client, CRD_NAMES.values(), TO_API_VERSION);

        println("Enabling v1 API version in all EventStreams CRDs:");
        enableV1ApiVersion();

        println();
        println("v1 API version has been enabled for all EventStreams CRDs.");
    }
}
