package oracle.pg.rdbms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.UriUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Encapsulates all configuration information required to create an {@link AdbGraphClient} to connect to a
 * database. Use the builder returned by {@link #builder()} to create the configuration instance.
 */
@Getter
@Builder
public class AdbGraphClientConfiguration {

    /**
     * This is the unit that refreshTimeBeforeTokenExpiry is measured in unless the builder sets
     * another.
     */
    public static final TimeUnit DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Combined with the unit below, the default poll interval is 1000 ms, i.e. one second.
     */
    private static final long DEFAULT_JOB_POLL_INTERVAL = 1000;
    private static final TimeUnit DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * These are default version strings that are passed through as they are.
     */
    private static final String DEFAULT_GRAPH_STUDIO_API_VERSION = "20211215";
    private static final String DEFAULT_DATA_STUDIO_API_VERSION = "20211215";

    /**
     * Autonomous database service endpoint.
     */
    private String endpoint;

    /**
     * Tenancy name which contains a realm where the username provided exists.
     */
    private String tenant;
    /**
     * Database name.
     */
    private String database;
    /**
     * User name to access resources of the autonomous database's realm.
     */
    private String username;
    /**
     * Password belonging to the username which is used when acquiring an authentication token.
     */
    private String password;
    /**
     * The http client used to perform requests against the autonomous database service
     */
    @Builder.Default
    private HttpClient httpClient = defaultHttpClient();
    /**
     * How long before token expiry time should the realm client refresh the underlying token. Defaults to 30 minutes.
     */
    @Builder.Default
    private int refreshTimeBeforeTokenExpiry = defaultRefreshTimeBeforeTokenExpiry();
    /**
     * Time unit for the refresh time before token expiry. Defaults to seconds.
     */
    @Builder.Default
    private TimeUnit refreshTimeBeforeTokenExpiryTimeUnit = defaultRefreshTimeBeforeTokenExpiryTimeUnit();
    /**
     * Optional custom executor service to be used for running asynchronous tasks.
     */
    @Builder.Default
    private ExecutorService executorService = defaultExecutorService();

    /**
     * Optional interval when polling for ADB job completion. Defaults to 1000ms
     */
    @Builder.Default
    private long jobPollInterval = defaultJobPollInterval();

    /**
     * Time unit for the interval when polling for ADB job completion. Defaults to milliseconds.
     */
    @Builder.Default
    private TimeUnit jobPollIntervalTimeUnit = defaultJobPollIntervalTimeUnit();

    /**
     * The api version used for GraphStudio REST endpoints. Defaults to {@value #DEFAULT_GRAPH_STUDIO_API_VERSION}
     */
    @Builder.Default
    private String graphStudioApiVersion = defaultGraphStudioApiVersion();

    /**
     * The api version used for DataStudio REST endpoints. Defaults to {@value #DEFAULT_DATA_STUDIO_API_VERSION}
     */
    @Builder.Default
    private String dataStudioApiVersion = defaultDataStudioApiVersion();

    /**
     * Override for the base URL to the broker microservice. If set, overrides any URL constructed from the
     * endpoint.
     */
    @Builder.Default
    private String brokerBaseUrl = defaultBrokerBaseUrl();

    /**
     * Override for the base URL to the PGX engine. If set, overrides any URL constructed from the
     * endpoint.
     */
    @Builder.Default
    private String pgxBaseUrl = defaultPgxBaseUrl();

    /**
     * Override for the base URL to the graph studio backend. If set, overrides any URL constructed from the
     * endpoint.
     */
    @Builder.Default
    private String graphStudioBaseUrl = defaultGraphStudioBaseUrl();

    /**
     * Each builder returns an override unchanged, or else the endpoint with a fixed service path
     * appended.
     */
    public URI createBrokerBaseURI() {
        return createBaseURI(this.brokerBaseUrl, "/broker/pdbcs");
    }

    public URI createPgxBaseURI() {
        return createBaseURI(this.pgxBaseUrl, "/graph/pgx");
    }

    public URI createGraphStudioBaseURI() {
        return createBaseURI(this.graphStudioBaseUrl, "/graphstudio");
    }

    /**
     * An override is used as it is; the path is not appended to it. With no override the endpoint
     * is required, because new URI(null) throws NullPointerException, which is not caught here.
     */
    private URI createBaseURI(String overrideUrl, String path) {
        try {
            if (overrideUrl != null) {
                return new URI(overrideUrl);
            } else {
                return UriUtils.appendPath(new URI(this.endpoint), path);
            }
        } catch (URISyntaxException e) {
            // The message does not include the offending URL; the cause carries the parse error.
            throw new GraphClientException("invalid URL given", null, e);
        }
    }

    /**
     * Lombok calls this in build() when no client is set, so every configuration built without one
     * gets a fresh client. AdbGraphClient.close() does not close it.
     */
    private static HttpClient defaultHttpClient() {
        return HttpClients.createDefault();
    }

    private static int defaultRefreshTimeBeforeTokenExpiry() {
        // This is paired with the seconds unit: 30 × 60 = 1800 seconds.
        return 30 * 60; // 30 minutes in seconds
    }

    private static TimeUnit defaultRefreshTimeBeforeTokenExpiryTimeUnit() {
        return DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT;
    }

    private static ExecutorService defaultExecutorService() {
        // null also means the client shuts that pool down in close().
        return null; // the client then creates its own pool
    }

    private static long defaultJobPollInterval() {
        return DEFAULT_JOB_POLL_INTERVAL;
    }

    private static TimeUnit defaultJobPollIntervalTimeUnit() {
        return DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT;
    }

    private static String defaultGraphStudioApiVersion() {
        return DEFAULT_GRAPH_STUDIO_API_VERSION;
    }

    private static String defaultDataStudioApiVersion() {
        return DEFAULT_DATA_STUDIO_API_VERSION;
    }

    /**
     * null means the URL is derived from the endpoint, as with the other two base URL defaults.
     */
    private static String defaultBrokerBaseUrl() {
        return null;
    }

    private static String defaultPgxBaseUrl() {
        return null;
    }

    private static String defaultGraphStudioBaseUrl() {
        return null;
    }
}
