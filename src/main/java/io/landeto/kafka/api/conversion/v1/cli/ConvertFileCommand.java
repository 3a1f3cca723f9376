/*
 * Reads every YAML document of the file into a Jackson tree, converts in place each one whose kind
 * matches a converter's resource class, then prints all documents in their original order.
 * Documents of other kinds pass through unchanged. Reading finishes before converting starts, and
 * all conversions finish before any printing, so a failure in any document stops the command
 * before anything is printed.
 */
package io.landeto.kafka.api.conversion.v1.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.landeto.kafka.api.conversion.v1.converter.AbstractConverter;
import io.landeto.kafka.api.conversion.v1.converter.EventStreamsConverter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import picocli.CommandLine;

/**
 * Converts the custom resources in a YAML file to the v1 API version and prints them
 */
@CommandLine.Command(
        name = "convert-file",
        aliases = {"cf"},
        description = "Converts the Landeto custom resources in a YAML file to the v1 API version and prints the file"
)
public class ConvertFileCommand extends AbstractCommand {
    private static final YAMLMapper YAML_MAPPER = new YAMLMapper();
    // Each document is checked against every converter in this list, in order, and is converted by
    // each one whose kind matches.
    private static final List<AbstractConverter<?>> CONVERTERS = List.of(new EventStreamsConverter());

    @CommandLine.Option(names = {"-f", "--file"}, required = true, description = "YAML file with the custom resources to convert")
    private File file;

    private List<JsonNode> readDocuments() {
        try {
            // Each `---`-separated document becomes one tree, and readAll loads them all before
            // any conversion runs.
            return YAML_MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(file).readAll();
        } catch (IOException e) {
            // The unchecked wrapper lets the failure leave run(), and the message names the file,
            // so a wrong path is reported with the path.
            throw new UncheckedIOException("Failed to read the YAML file " + file + ": " + e.getMessage() + ". Check the path and the content of the file.", e);
        }
    }

    private void convert(JsonNode document) {
        for (AbstractConverter<?> converter : CONVERTERS) {
            // A document without a kind yields an empty text here, so it matches no converter and
            // is printed as it was read.
            if (HasMetadata.getKind(converter.crClass()).equals(document.path("kind").asText())) {
                // convertTo changes the tree in place, which is why the loop in run() can print
                // the same list afterwards.
                converter.convertTo(document, TO_API_VERSION);
            }
        }
    }

    @Override
    public void run() {
        List<JsonNode> documents = readDocuments();

        for (JsonNode document : documents) {
            convert(document);
        }

        for (JsonNode document : documents) {
            try {
                // Each document is written with its own start marker, so the printed output stays
                // a multi-document stream; stripTrailing drops the final newline so that println
                // adds no blank line.
                println(YAML_MAPPER.writeValueAsString(document).stripTrailing());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
