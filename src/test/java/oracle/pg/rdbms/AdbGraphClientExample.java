/*
 * Runs the client once against a live endpoint: it prints the status, starts the environment with
 * the given memory, restarts it, prints the engine's URL, stops it, and prints the status again.
 * The get() calls block until each job ends, so each printed status follows a finished job.
 */
package oracle.pg.rdbms;

/**
 * Example caller of the library: status, start, restart, engine, stop and status again.
 * Arguments: endpoint tenant database username password memory.
 */
public class AdbGraphClientExample {

    public static void main(String[] args) throws Exception {
        AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder()
            .endpoint(args[0])
            .tenant(args[1])
            .database(args[2])
            .username(args[3])
            .password(args[4])
            .build();
        // Closing the client at the end of the try block also runs if a job fails and get()
        // throws.
        try (AdbGraphClient client = new AdbGraphClient(config)) {
            System.out.println("status: " + client.getEnvironmentStatus());
            Job job = client.startEnvironment(Integer.parseInt(args[5]));
            job.get();
            System.out.println("started (job " + job.getId() + "), status: " + client.getEnvironmentStatus());
            client.restartEnvironment().get();
            System.out.println("restarted, status: " + client.getEnvironmentStatus());
            System.out.println("engine: " + client.getPgxInstance().getBaseUrl());
            client.stopEnvironment().get();
            System.out.println("stopped, status: " + client.getEnvironmentStatus());
        }
    }
}
