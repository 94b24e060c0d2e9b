package oracle.pg.rdbms.exception;

import lombok.Getter;

/**
 * Thrown when a request of the graph client fails.
 */
@Getter
public class GraphClientException extends RuntimeException {

    /**
     * HTTP status code of the failed request's answer, or null when there was no answer.
     */
    private final Integer statusCode;

    /**
     * Creates a new exception.
     *
     * @param message    what failed
     * @param statusCode HTTP status code of the answer, or null
     * @param cause      the cause, or null
     */
    public GraphClientException(String message, Integer statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
