package oracle.pg.rdbms.internal.adb;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pgx.realm.client.RealmClient;

/**
 * Realm client handing out the broker's token. A token nearer its expiry than the configured refresh time is first
 * replaced by a new one from the broker.
 */
@Slf4j
public class BrokerRealmClient implements RealmClient {

    private final AdbGraphClientConfiguration config;
    private final BrokerClient brokerClient;
    private String token;

    /**
     * Creates a realm client starting with the given token.
     *
     * @param config        client configuration
     * @param brokerBaseURI base URI of the broker
     * @param token         the current token
     */
    public BrokerRealmClient(AdbGraphClientConfiguration config, URI brokerBaseURI, String token) {
        this.config = config;
        this.brokerClient = new BrokerClient(config, brokerBaseURI);
        this.token = token;
    }

    /**
     * Gets the current token, renewed first when it is near its expiry.
     *
     * @throws GraphClientException when the token cannot be read or renewed
     */
    @Override
    public synchronized String getToken() {
        long refreshMillis =
            config.getRefreshTimeBeforeTokenExpiryTimeUnit().toMillis(config.getRefreshTimeBeforeTokenExpiry());
        if (expiryMillis() - System.currentTimeMillis() < refreshMillis) {
            log.info("token near its expiry, requesting a new one");
            token = brokerClient.createToken(config.getUsername(), config.getPassword());
        }
        return token;
    }

    /**
     * Reads the expiry ({@code exp}, in epoch seconds) from the token's payload.
     */
    private long expiryMillis() {
        try {
            byte[] payload = Base64.getUrlDecoder().decode(token.split("\\.")[1]);
            return JsonRequests.MAPPER.readTree(payload).path("exp").asLong() * 1000;
        } catch (IOException | RuntimeException e) {
            throw new GraphClientException("cannot read the token's expiry", null, e);
        }
    }
}
