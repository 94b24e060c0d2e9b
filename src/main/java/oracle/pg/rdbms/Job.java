package oracle.pg.rdbms;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import oracle.pg.rdbms.exception.GraphClientException;

/**
 * A job of the graph environment on the service. It completes when the job ends; when the job fails or cannot be
 * polled it completes exceptionally, with a {@link GraphClientException} for a failed job or request.
 */
@Getter
@RequiredArgsConstructor
public class Job extends CompletableFuture<Void> {

    /**
     * Id of the job on the service.
     */
    private final String id;
}
