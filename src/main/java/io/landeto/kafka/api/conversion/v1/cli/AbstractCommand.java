package io.landeto.kafka.api.conversion.v1.cli;

import io.landeto.api.annotations.ApiVersion;

import java.util.List;
import java.util.Map;

import picocli.CommandLine;

/**
 * Base of the commands of the conversion tool
 */
public abstract class AbstractCommand implements Runnable {
    /**
     * API version to which the custom resources are converted
     */
    protected static final ApiVersion TO_API_VERSION = ApiVersion.V1;

    /**
     * Kinds of the custom resources that this tool handles
     */
    protected static final List<String> LANDETO_KINDS = List.of("EventStreams");

    /**
     * Names of the CRDs of each kind
     */
    protected static final Map<String, String> CRD_NAMES = Map.of("EventStreams", "eventstreams.eventstreams.ibm.com");

    /**
     * Picocli also reads options declared on a superclass, so every subcommand accepts -d/--debug.
     */
    @CommandLine.Option(names = {"-d", "--debug"}, description = "Prints debug messages")
    protected boolean debug;

    /**
     * Picocli injects this when the CommandLine is built. The println methods use its writer, so
     * output goes wherever setOut points, as in the tests.
     */
    @CommandLine.Spec
    private CommandLine.Model.CommandSpec spec;

    /**
     * Prints a message to the output of the command.
     *
     * @param message   Message to print
     */
    protected void println(String message) {
        spec.commandLine().getOut().println(message);
    }

    /**
     * Prints an empty line to the output of the command.
     */
    protected void println() {
        spec.commandLine().getOut().println();
    }
}
