package oracle.pg.rdbms.internal.adb;

import java.net.URI;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.UriUtils;

/**
 * Client of the broker, which issues the user tokens of the database's realm.
 */
@Slf4j
@RequiredArgsConstructor
public class BrokerClient {

    private final AdbGraphClientConfiguration config;
    private final URI brokerBaseURI;

    /**
     * Requests a new token for the given user of the configured tenant and database.
     *
     * @param username user name
     * @param password the user's password
     * @return the new token
     * @throws GraphClientException when the broker refuses or cannot be reached
     */
    public String createToken(String username, String password) {
        log.debug("requesting token for user {}", username);
        Map<String, String> body = Map.of("tenant", config.getTenant(), "database", config.getDatabase(),
            "username", username, "password", password);
        return JsonRequests.execute(config.getHttpClient(),
            JsonRequests.post(UriUtils.appendPath(brokerBaseURI, "/token"), body)).path("token").asText();
    }
}
