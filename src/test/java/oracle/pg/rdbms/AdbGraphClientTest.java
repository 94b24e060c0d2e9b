/*
 * Tests AdbGraphClient against the AdbService stub, which runs on a free local port. Before each
 * test a new stub is created with 60 s tokens, 100 ms jobs and a 16 memory limit, and the stub is
 * closed after each test. The client polls every 20 and renews tokens 30 s before their expiry, so
 * timing drives the token and state cases.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.realm.client.RealmClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.AdbService;

class AdbGraphClientTest {

    private static final int MEMORY_LIMIT = 16;

    private AdbService service;

    @BeforeEach
    void startService() throws IOException {
        restartService(60);
    }

    /**
     * The old stub is closed first so its server thread and timer stop before the replacement
     * starts.
     */
    private void restartService(long tokenLifetimeSeconds) throws IOException {
        if (service != null) {
            service.close();
        }
        // Port 0 lets the system pick a free port, which getPort reports for config(). The 100 is
        // the job length in milliseconds.
        service = new AdbService(0, "tenant", "db", "user", "secret", tokenLifetimeSeconds, 100, MEMORY_LIMIT);
    }

    @AfterEach
    void stopService() {
        service.close();
    }

    /** Tokens are renewed when nearer than 30 s to their expiry. */
    private AdbGraphClientConfiguration.AdbGraphClientConfigurationBuilder config() {
        return AdbGraphClientConfiguration.builder().endpoint("http://localhost:" + service.getPort())
            .tenant("tenant").database("db").username("user").password("secret")
            .refreshTimeBeforeTokenExpiry(30).jobPollInterval(20);
    }

    @Test
    void configureBaseUris() {
        AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder().endpoint("http://h:1/adb/")
            .pgxBaseUrl("http://engine:2/x").build();
        // The trailing slash of the endpoint path is dropped before the broker path is appended,
        // so no double slash appears.
        assertEquals(URI.create("http://h:1/adb/broker/pdbcs"), config.createBrokerBaseURI());
        assertEquals(URI.create("http://engine:2/x"), config.createPgxBaseURI());
        assertEquals(URI.create("http://h:1/graphstudio"),
            AdbGraphClientConfiguration.builder().endpoint("http://h:1").build().createGraphStudioBaseURI());
        // A space in the host makes the URI invalid, and the configuration reports it as a
        // GraphClientException.
        assertThrows(GraphClientException.class,
            () -> AdbGraphClientConfiguration.builder().endpoint("http://bad host").build().createBrokerBaseURI());
    }

    @Test
    void connectRefusesWrongPasswordAndMissingTenant() {
        // Building the client already asks the broker for a token, so a wrong password fails in
        // the constructor with the stub's 401.
        GraphClientException e =
            assertThrows(GraphClientException.class, () -> new AdbGraphClient(config().password("wrong").build()));
        assertEquals(401, e.getStatusCode());
        // a request would have failed with 401 too
        assertThrows(NullPointerException.class, () -> new AdbGraphClient(config().tenant(null).build()));
    }

    @Test
    void lifecycle() throws Exception {
        try (AdbGraphClient client = new AdbGraphClient(config().build())) {
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
            client.startEnvironment(MEMORY_LIMIT).get();
            assertTrue(client.isAttached());
            client.restartEnvironment().get();
            assertEquals(EnvironmentStatus.ATTACHED, client.getEnvironmentStatus());
            ServerInstance engine = client.getPgxInstance();
            assertEquals("http://localhost:" + service.getPort() + "/graph/pgx", engine.getBaseUrl());
            RealmClient realmClient = engine.getRealmClient();
            // With a 60 s lifetime and a 30 s refresh window, about 60 s remain before expiry,
            // which is more than 30 s, so both calls return the same token.
            assertEquals(realmClient.getToken(), realmClient.getToken()); // far from its expiry: kept
            client.stopEnvironment().get();
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
        }
    }

    @Test
    void operationsRefusedInWrongState() throws Exception {
        try (AdbGraphClient client = new AdbGraphClient(config().build())) {
            assertThrows(IllegalStateException.class, client::stopEnvironment);
            assertThrows(IllegalStateException.class, client::restartEnvironment);
            assertThrows(IllegalStateException.class, client::getPgxInstance);
            Job job = client.startEnvironment(1);
            // The stub reports ATTACHING for the 100 ms the first job runs, so a second start is
            // refused before any job is created.
            assertThrows(IllegalStateException.class, () -> client.startEnvironment(1)); // attaching
            job.get();
            assertThrows(IllegalStateException.class, () -> client.startEnvironment(1)); // attached
        }
    }

    @Test
    void startBeyondMemoryLimitFailsJob() {
        try (AdbGraphClient client = new AdbGraphClient(config().build())) {
            // Memory 17 exceeds the limit of 16, so the stub fails the job and sets the
            // environment back to DETACHED. The job's get() then wraps the GraphClientException in
            // an ExecutionException.
            ExecutionException e =
                assertThrows(ExecutionException.class, () -> client.startEnvironment(MEMORY_LIMIT + 1).get());
            assertInstanceOf(GraphClientException.class, e.getCause());
            assertFalse(client.isAttached());
        }
    }

    @Test
    void tokenRefreshKeepsLongLivedClientWorking() throws Exception {
        // A 1 s lifetime is always under the 30 s refresh window, so every token is treated as
        // near expiry. After the 1100 ms sleep the first token has expired on the stub, and the
        // request passes only if a new token is sent.
        restartService(1); // tokens live 1 s, less than the refresh time
        try (AdbGraphClient client = new AdbGraphClient(config().build())) {
            Thread.sleep(1100);
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
        }
    }

    @Test
    void closeShutsDownOnlyOwnPool() {
        // A client built without an executor owns its pool. After close, starting a job has
        // nowhere to poll and is rejected.
        AdbGraphClient own = new AdbGraphClient(config().build());
        own.close();
        assertThrows(RejectedExecutionException.class, () -> own.startEnvironment(1));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // A pool handed in by the caller stays running after close, so the test shuts it down
        // itself.
        new AdbGraphClient(config().executorService(pool).build()).close();
        assertFalse(pool.isShutdown());
        pool.shutdown();
    }
}
