package oracle.pg.rdbms;

import static java.util.Objects.requireNonNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.adb.BrokerClient;
import oracle.pg.rdbms.internal.adb.BrokerRealmClient;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.realm.client.RealmClient;

/**
 * Client part of Oracle graph as a service integration with Oracle autonomous database.
 *
 * <p>An autonomous database offers a managed service for a graph database engine that consists of multiple graph
 * modeling/analytics. The {@link AdbGraphClient} client is capable of attaching/detaching graph environments in
 * order to be used with Oracles in-memory analyst (pgx) or graph studio web UI.
 *
 * <p>The client communicates with the following backends / microservices:
 * <ul>
 *   <li>Broker - Used when communicating with PGX using a custom realm client with user tokens for accessing
 *       resources in a autonomous database tenant</li>
 *   <li>GraphStudio - Used to create and managed attachments of the PGX engine to graph repositories of the
 *       ADB tenant</li>
 *   <li>PGX - Used to communicate with the in-memory PGX engine</li>
 * </ul>
 *
 * <p>To create an instance of {@link AdbGraphClient}, use the {@link AdbGraphClientConfiguration} builder and
 * provide at least tenant, database name, user name and password.
 *
 * <pre>{@code
 * AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder()
 *                            .endpoint("<endpoint>")
 *                            .tenant("MyTenant")
 *                            .database("MyDatabase")
 *                            .username("MyUsername")
 *                            .password("<password>")
 *                            .build();
 *
 * try(AdbGraphClient graphClient = new AdbGraphClient(config)) {
 *
 * }
 *
 * }</pre>
 */
@Slf4j
public class AdbGraphClient implements AutoCloseable {

    @Getter
    private final AdbGraphClientConfiguration config;
    @Getter
    private final URI endpoint;
    private final ExecutorService executorService;
    private final BrokerClient brokerClient;
    private final GraphStudioClient graphStudioClient;
    private RealmClient realmClient;
    private final boolean externalThreadPool;
    private final String pgxBaseUrl;

    /**
     * Creates a new Oracle graph as a service client with the given configuration.
     *
     * @param config client configuration
     * @throws GraphClientException when client creation fails
     */
    public AdbGraphClient(AdbGraphClientConfiguration config) {
        // The endpoint may be null; it is then only usable if all three base URLs are set as
        // overrides, since the base URI builders read the endpoint only when no override is given.
        this.config = config;
        if (config.getEndpoint() != null) {
            try {
                this.endpoint = new URI(config.getEndpoint());
            } catch (URISyntaxException e) {
                throw new GraphClientException("invalid URL given: " + config.getEndpoint(), null, e);
            }
        } else {
            this.endpoint = null;
        }
        log.info("endpoint = {}", endpoint);
        // These checks run before the broker is contacted, so a missing credential fails here
        // rather than as a failed token request.
        requireNonNull(config.getTenant(), "tenant must not be NULL");
        requireNonNull(config.getDatabase(), "database must not be NULL");
        requireNonNull(config.getUsername(), "username must not be NULL");
        requireNonNull(config.getPassword(), "password must not be NULL");

        URI brokerBaseURI = config.createBrokerBaseURI();
        log.info("broker base URI = {}", brokerBaseURI);
        this.brokerClient = new BrokerClient(config, brokerBaseURI);

        // The constructor performs network I/O: it obtains a token from the broker before anything
        // else is created.
        String token = brokerClient.createToken(config.getUsername(), config.getPassword());
        this.realmClient = new BrokerRealmClient(config, brokerBaseURI, token);

        // A supplied pool stays owned by the caller and is never shut down by close(); only a pool
        // created here is.
        this.externalThreadPool = config.getExecutorService() != null;
        if (externalThreadPool) {
            this.executorService = config.getExecutorService();
        } else {
            // The pool has one thread per available processor, for example 8 threads on an 8-core
            // machine.
            int numCPUs = Runtime.getRuntime().availableProcessors();
            log.info("creating new thread pool with {} threads", numCPUs);
            this.executorService = Executors.newFixedThreadPool(numCPUs);
        }
        URI graphStudioBaseURI = config.createGraphStudioBaseURI();
        log.info("Graph Studio base URI = {}", graphStudioBaseURI);
        // The executor must be assigned before this point because the Graph Studio client receives
        // it. The method reference binds to the current realm client object, so later assignments
        // to the realmClient field would not reach it.
        this.graphStudioClient =
            new GraphStudioClient(config, this.executorService, graphStudioBaseURI, realmClient::getToken);
        this.pgxBaseUrl = config.createPgxBaseURI().toString();
        log.info("PGX base URI = {}", this.pgxBaseUrl);
        // This runs last, after every field is set, so the new token is used against Graph Studio
        // before the constructor returns.
        graphStudioClient.getUser(); // first request against Graph Studio using the new token
    }


    /**
     * Gets whether the client is currently attached to a graph repository or not.
     *
     * @return true iff the client is currently attached, false otherwise
     */
    public boolean isAttached() {
        // Every call fetches the status remotely; nothing is cached.
        return getEnvironmentStatus() == EnvironmentStatus.ATTACHED;
    }

    /**
     * Gets the current status of the graph repository attached to this client.
     *
     * @return the current status of the attached graph repository
     * @throws GraphClientException when graph repository status could not be retrieved
     */
    public EnvironmentStatus getEnvironmentStatus() {
        return graphStudioClient.getEnvironmentStatus();
    }

    /**
     * Attaches this client to a graph repository.
     *
     * @param memory graph analytic engine memory
     * @return job representing this operation
     * @throws IllegalStateException when this client is already attached to a graph repository
     * @throws GraphClientException  when client could not be attached
     */
    public Job startEnvironment(int memory) {
        // The remote status is checked first, so a repository that is attached or in transition is
        // rejected without sending the attach request.
        verifyDetached();
        return graphStudioClient.attachEnvironment(memory).poll();
    }

    /**
     * Detaches this client from the attached graph repository.
     *
     * @return job representing this operation
     * @throws IllegalStateException when this client is in detached state
     * @throws GraphClientException  when detach operation fails
     */
    public Job stopEnvironment() {
        verifyAttached();
        return graphStudioClient.detachEnvironment().poll();
    }

    /**
     * Reattaches this client to the attached graph repository.
     *
     * @return job representing this operation
     * @throws IllegalStateException when this client is in detached state
     * @throws GraphClientException  when restart operation fails
     */
    public Job restartEnvironment() {
        verifyAttached();
        return graphStudioClient.reattachEnvironment().poll();
    }

    /**
     * Opens a connection to the PGX engine of the environment currently attached to the client.
     *
     * @return an instance of PGX
     * @throws IllegalStateException when this client is in detached state
     */
    public ServerInstance getPgxInstance() {
        verifyAttached();
        // The connection authenticates through the same realm client that holds the broker token.
        return Pgx.getInstance(pgxBaseUrl, this.realmClient);
    }

    /**
     * Closes the graph client. Shuts down the thread pool if it was created by this client.
     */
    @Override
    public void close() {
        // shutdown() lets queued tasks finish and does not wait for them.
        if (!externalThreadPool) {
            this.executorService.shutdown();
        }
    }

    /**
     * Passes for DETACHED and any status not listed. RESTARTING is reported as attaching.
     */
    private void verifyDetached() {
        switch (getEnvironmentStatus()) {
            case ATTACHED:
                throw new IllegalStateException(
                    "environment currently attached to database " + config.getDatabase());
            case ATTACHING:
            case RESTARTING:
                throw new IllegalStateException("environment is currently attaching to database " +
                    config.getDatabase() + ". Wait for job to complete");
            case DETACHING:
                throw new IllegalStateException("environment is currently detaching from database " +
                    config.getDatabase() + ". Wait for job to complete");
            default:
        }
    }

    /**
     * Passes for ATTACHED and any status not listed, because there is no default branch. Each
     * check issues its own status request.
     */
    private void verifyAttached() {
        switch (getEnvironmentStatus()) {
            case ATTACHING:
            case RESTARTING:
                throw new IllegalStateException("environment is currently attaching to database " +
                    config.getDatabase() + ". Wait for job to complete");
            case DETACHING:
                throw new IllegalStateException("environment is currently detaching from database " +
                    config.getDatabase() + ". Wait for job to complete");
            case DETACHED:
                throw new IllegalStateException(
                    "environment currently detached from database " + config.getDatabase());
        }
    }
}
