package io.landeto.kafka.api.conversion.v1.cli;

import picocli.CommandLine;

/**
 * Start of the conversion tool: the top command with the commands of the tool
 */
@CommandLine.Command(
        name = "api-conversion",
        description = "Converts the Landeto custom resources from the v1beta2 API version to v1",
        subcommands = {EnableV1ApiVersionCommand.class, ConvertFileCommand.class}
)
public class EntryCommand implements Runnable {
    @CommandLine.Spec
    private CommandLine.Model.CommandSpec spec;

    /**
     * Runs the command given in the arguments and exits with its exit code.
     *
     * @param args  Command line arguments
     */
    public static void main(String[] args) {
        // An execution exception prints only its message, with no stack trace, and exits with
        // picocli's execution-failure code, 1 by default.
        System.exit(new CommandLine(new EntryCommand())
                .setExecutionExceptionHandler((exception, commandLine, parseResult) -> {
                    commandLine.getErr().println(exception.getMessage());
                    return commandLine.getCommandSpec().exitCodeOnExecutionException();
                })
                .execute(args));
    }

    @Override
    public void run() {
        // Run without a subcommand, it prints usage and exits 0.
        spec.commandLine().usage(spec.commandLine().getOut());
    }
}
