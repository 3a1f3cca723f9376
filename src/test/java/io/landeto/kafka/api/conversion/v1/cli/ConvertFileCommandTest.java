/*
 * Runs the convert-file command through EntryCommand against YAML files written to a temporary
 * directory, with the output and error streams captured in memory. One test checks that the
 * EventStreams document in a two-document file is converted while the ConfigMap beside it comes
 * back unchanged and in the same order. The other test checks that a refused configuration and a
 * missing file both give a non-zero exit code and a matching message.
 */
package io.landeto.kafka.api.conversion.v1.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConvertFileCommandTest {
    private static final YAMLMapper YAML_MAPPER = new YAMLMapper();
    /**
     * The data field named kafkaProxy shows that dropping that field applies only to EventStreams
     * resources under spec, not to other kinds.
     */
    private static final String CONFIG_MAP = """
            apiVersion: v1
            kind: ConfigMap
            metadata:
              name: my-config
            data:
              kafkaProxy: kept
            """;

    @TempDir
    private Path dir;
    /**
     * These buffers are not reset between runs within one test, so later assertions search the
     * text of every earlier run as well.
     */
    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    private int convertFile(String file) {
        CommandLine commandLine = new CommandLine(new EntryCommand());
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(err));
        // This CommandLine has no handler from main, so a failure goes to the error writer through
        // picocli's own handling, and the tests only look for the message text in it and a
        // non-zero code.
        return commandLine.execute("convert-file", "-f", file);
    }

    private String write(String content) throws IOException {
        // Every call overwrites the same es.yaml and returns its path.
        return Files.writeString(dir.resolve("es.yaml"), content).toString();
    }

    @Test
    void convertsTheEventStreamsAndKeepsTheOtherDocuments() throws IOException {
        String file = write("""
                apiVersion: eventstreams.ibm.com/v1beta2
                kind: EventStreams
                metadata:
                  name: my-es
                spec:
                  version: latest
                  kafkaProxy: {}
                ---
                """ + CONFIG_MAP);

        assertEquals(0, convertFile(file));
        // Parsing the output back into trees makes the comparison ignore formatting while still
        // checking the number and order of documents.
        List<JsonNode> documents = YAML_MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(out.toString()).readAll();
        // Expected: the apiVersion ends in v1, spec.kafkaProxy is gone, and spec.version stays.
        assertEquals(List.of(YAML_MAPPER.readTree("""
                apiVersion: eventstreams.ibm.com/v1
                kind: EventStreams
                metadata:
                  name: my-es
                spec:
                  version: latest
                """), YAML_MAPPER.readTree(CONFIG_MAP)), documents);
    }

    @Test
    void failsOnADeniedResourceOrAMissingFile() throws IOException {
        String file = write("""
                apiVersion: eventstreams.ibm.com/v1beta2
                kind: EventStreams
                spec:
                  adminUI:
                    authentication:
                      - type: iam
                """);

        // The IAM entry in adminUI authentication is expected to be refused, with the reason in
        // the error text.
        assertNotEquals(0, convertFile(file));
        assertTrue(err.toString().contains("The IAM authentication type in .spec.adminUI.authentication is removed"), err.toString());

        // The second run points at a file that was never written, and its error message must name
        // it.
        assertNotEquals(0, convertFile(dir.resolve("missing.yaml").toString()));
        assertTrue(err.toString().contains("missing.yaml"), err.toString());
    }
}
