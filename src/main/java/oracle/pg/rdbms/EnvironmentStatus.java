package oracle.pg.rdbms;

/**
 * Status of the graph environment of the database.
 */
public enum EnvironmentStatus {
    ATTACHED,
    ATTACHING,
    DETACHED,
    DETACHING,
    RESTARTING
}
