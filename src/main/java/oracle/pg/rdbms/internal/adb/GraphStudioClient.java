package oracle.pg.rdbms.internal.adb;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.EnvironmentStatus;
import oracle.pg.rdbms.Job;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.UriUtils;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Client of Graph Studio, which manages the graph environment of the database through jobs. Every request carries
 * the token the supplier hands out at that moment.
 */
@Slf4j
@RequiredArgsConstructor
public class GraphStudioClient {

    private final AdbGraphClientConfiguration config;
    private final ExecutorService executorService;
    private final URI graphStudioBaseURI;
    private final Supplier<String> tokenSupplier;

    /**
     * Gets the name of the user the token belongs to.
     *
     * @return the user name
     * @throws GraphClientException when the request fails
     */
    public String getUser() {
        return send(new HttpGet(uri(config.getDataStudioApiVersion(), "/user"))).path("username").asText();
    }

    /**
     * Gets the status of the graph environment.
     *
     * @return the environment's status
     * @throws GraphClientException when the request fails
     */
    public EnvironmentStatus getEnvironmentStatus() {
        String status = send(new HttpGet(uri(config.getGraphStudioApiVersion(), "/environment")))
            .path("status").asText();
        return EnvironmentStatus.valueOf(status);
    }

    /**
     * Starts the job that attaches the environment with the given memory.
     *
     * @param memory graph analytic engine memory
     * @return the started job
     * @throws GraphClientException when the request fails
     */
    public RemoteJob attachEnvironment(int memory) {
        return startJob("/attach", Map.of("memory", memory));
    }

    /**
     * Starts the job that detaches the environment.
     *
     * @return the started job
     * @throws GraphClientException when the request fails
     */
    public RemoteJob detachEnvironment() {
        return startJob("/detach", Map.of());
    }

    /**
     * Starts the job that reattaches the environment.
     *
     * @return the started job
     * @throws GraphClientException when the request fails
     */
    public RemoteJob reattachEnvironment() {
        return startJob("/reattach", Map.of());
    }

    private RemoteJob startJob(String operation, Map<String, Object> body) {
        URI uri = uri(config.getGraphStudioApiVersion(), "/environment" + operation);
        String id = send(JsonRequests.post(uri, body)).path("id").asText();
        log.info("started job {} at {}", id, uri);
        return new RemoteJob(id);
    }

    private JsonNode send(HttpRequestBase request) {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + tokenSupplier.get());
        return JsonRequests.execute(config.getHttpClient(), request);
    }

    private URI uri(String apiVersion, String path) {
        return UriUtils.appendPath(graphStudioBaseURI, "/api/" + apiVersion + path);
    }

    /**
     * A job started on Graph Studio.
     */
    @RequiredArgsConstructor
    public class RemoteJob {

        private final String id;

        /**
         * Polls the job on the executor until it ends.
         *
         * @return the job, at once
         */
        public Job poll() {
            Job job = new Job(id);
            URI uri = uri(config.getGraphStudioApiVersion(), "/jobs/" + id);
            executorService.execute(() -> {
                try {
                    JsonNode remote = send(new HttpGet(uri));
                    while ("RUNNING".equals(remote.path("status").asText())) {
                        config.getJobPollIntervalTimeUnit().sleep(config.getJobPollInterval());
                        remote = send(new HttpGet(uri));
                    }
                    log.info("job {} ended: {}", id, remote);
                    if ("SUCCEEDED".equals(remote.path("status").asText())) {
                        job.complete(null);
                    } else {
                        job.completeExceptionally(new GraphClientException(
                            "job " + id + " failed: " + remote.path("error").asText(), null, null));
                    }
                } catch (InterruptedException | RuntimeException e) {
                    job.completeExceptionally(e);
                }
            });
            return job;
        }
    }
}
