package oracle.pgx.api;

import oracle.pgx.realm.client.RealmClient;

/**
 * Stand-in for the graph engine's client entry point: only the member the library calls.
 */
public final class Pgx {

    private Pgx() {
    }

    /**
     * Gets the instance of the engine at the given base URL, authenticated through the realm client.
     *
     * @param baseUrl     base URL of the engine
     * @param realmClient realm client handing out the token
     * @return the engine's instance
     */
    public static ServerInstance getInstance(String baseUrl, RealmClient realmClient) {
        return new ServerInstance(baseUrl, realmClient);
    }
}
