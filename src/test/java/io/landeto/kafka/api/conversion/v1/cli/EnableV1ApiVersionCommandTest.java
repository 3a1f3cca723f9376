/*
 * Starts a fabric8 mock Kubernetes API server in CRUD mode before each test and runs the enable-v1
 * command through EntryCommand against it, with output and error captured. Tests create the
 * EventStreams CRD from a YAML file and then read its versions back from the server. They expect
 * v1beta2 to stay served and storage and v1 to be served but not storage, a second run to update
 * nothing, and a failure that leaves the CRD as it was when the CRD or its v1 version is absent.
 */
package io.landeto.kafka.api.conversion.v1.cli;

import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinition;
import io.fabric8.kubernetes.api.model.apiextensions.v1.CustomResourceDefinitionVersion;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnableV1ApiVersionCommandTest {
    private static final String CRD_NAME = "eventstreams.eventstreams.ibm.com";

    private KubernetesMockServer server;
    private KubernetesClient client;
    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    @BeforeEach
    void startServer() {
        // The CRUD dispatcher keeps the resources that are created, so later reads of the CRD
        // return the stored state.
        server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false);
        server.init();
        client = server.createClient();
        // Setting the master URL as a system property lets any client built from default
        // configuration in this JVM reach the mock server.
        System.setProperty(Config.KUBERNETES_MASTER_SYSTEM_PROPERTY, server.url("/"));
    }

    @AfterEach
    void stopServer() {
        // The property is cleared so it does not point later tests in the same JVM at a server
        // that is stopped.
        System.clearProperty(Config.KUBERNETES_MASTER_SYSTEM_PROPERTY);
        client.close();
        server.destroy();
    }

    private int enableV1() {
        CommandLine commandLine = new CommandLine(new EntryCommand());
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(err));
        return commandLine.execute("enable-v1");
    }

    private CustomResourceDefinition stubCrd() {
        // The file path is relative to the working directory, and the CRD only reaches the server
        // once a test creates it.
        return client.apiextensions().v1().customResourceDefinitions().load(new File("stubs/eventstreams-crd.yaml")).item();
    }

    private List<CustomResourceDefinitionVersion> crdVersions() {
        return client.apiextensions().v1().customResourceDefinitions().withName(CRD_NAME).get().getSpec().getVersions();
    }

    @Test
    void servesV1AndLeavesV1beta2Untouched() {
        client.resource(stubCrd()).create();

        assertEquals(0, enableV1());
        List<CustomResourceDefinitionVersion> versions = crdVersions();
        // The order is checked as well: v1beta2 first, then v1.
        assertEquals(List.of("v1beta2", "v1"), versions.stream().map(CustomResourceDefinitionVersion::getName).toList());
        assertTrue(versions.get(0).getServed() && versions.get(0).getStorage());
        // v1 must be served but must not become the storage version.
        assertTrue(versions.get(1).getServed() && !versions.get(1).getStorage());

        // Clearing the buffer means only the second run's output is checked, and the absence of
        // "Updating" shows that an already served v1 leads to no update.
        out.getBuffer().setLength(0);
        assertEquals(0, enableV1());
        assertFalse(out.toString().contains("Updating"), out.toString());
    }

    @Test
    void failsWithoutTheCrdOrItsV1Version() {
        // With no CRD on the server, the command must fail and report it as not found.
        assertNotEquals(0, enableV1());
        assertTrue(err.toString().contains("CRD " + CRD_NAME + " not found"), err.toString());

        CustomResourceDefinition crd = stubCrd();
        // Index 1 is the v1 version, as the expected error and the single remaining version below
        // confirm.
        crd.getSpec().getVersions().remove(1);
        client.resource(crd).create();

        assertNotEquals(0, enableV1());
        assertTrue(err.toString().contains("CRD " + CRD_NAME + " does not have the v1 API version"), err.toString());
        // The failed run must leave the CRD with its one version.
        assertEquals(1, crdVersions().size());
    }
}
