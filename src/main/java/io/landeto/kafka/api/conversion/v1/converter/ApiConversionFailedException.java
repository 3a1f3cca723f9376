package io.landeto.kafka.api.conversion.v1.converter;

/**
 * Thrown when a custom resource cannot be converted to the new API version
 */
public class ApiConversionFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception
     *
     * @param message   Message that says why the conversion failed and what to do
     */
    public ApiConversionFailedException(String message) {
        // Only the message is kept. The CLI prints just this text, so it should say what the user
        // must do.
        super(message);
    }
}
