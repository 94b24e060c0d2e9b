package oracle.pgx.api;

import oracle.pgx.realm.client.RealmClient;

/**
 * Stand-in for the graph engine's server instance: it keeps the engine's base URL and the realm client, and opens
 * no connection.
 */
public class ServerInstance {

    private final String baseUrl;
    private final RealmClient realmClient;

    ServerInstance(String baseUrl, RealmClient realmClient) {
        this.baseUrl = baseUrl;
        this.realmClient = realmClient;
    }

    /**
     * @return the base URL of the engine
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return the realm client that authenticates against the engine
     */
    public RealmClient getRealmClient() {
        return realmClient;
    }
}
