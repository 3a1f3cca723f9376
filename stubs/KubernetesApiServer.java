/*
 * Stand-in for a Kubernetes API server, which these machines lack: fabric8's mock server (kubernetes-server-mock)
 * in CRUD mode on 127.0.0.1. It keeps the resources it is given in memory and runs until it is stopped.
 *
 * Usage: java -cp <test classpath> stubs/KubernetesApiServer.java <port> [resource.yaml ...]
 */

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;

public class KubernetesApiServer {
    public static void main(String[] args) throws Exception {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false);
        server.init(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));

        try (KubernetesClient client = server.createClient()) {
            for (int i = 1; i < args.length; i++) {
                try (InputStream resources = new FileInputStream(args[i])) {
                    client.load(resources).create();
                }
            }
        }

        System.out.println("Kubernetes API stand-in listening at " + server.url("/"));
        Thread.currentThread().join();
    }
}
