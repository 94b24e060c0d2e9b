package oracle.pgx.realm.client;

/**
 * Stand-in for the graph engine's realm client interface: only the member the library calls.
 */
public interface RealmClient {

    /**
     * Gets the token to authenticate against the engine with.
     *
     * @return the current token
     */
    String getToken();
}
