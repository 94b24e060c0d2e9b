/*
 * Serves the broker token path and the Graph Studio paths over HTTP on the loopback address,
 * keeping users, tokens, jobs and the environment status in memory. The synchronized handler
 * answers one request at a time. Unlike the real service, whose jobs attach or detach an actual
 * graph environment, a job here does no work: a timer thread changes only the status string, and
 * the job's result, after the fixed jobMillis delay.
 */
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the autonomous database service on this machine: its broker (user tokens) and Graph Studio (the
 * graph environment and its jobs), with state in memory. Arguments of main: port tenant database username password
 * [tokenLifetimeSeconds] [jobMillis] [memoryLimit].
 */
public class AdbService implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    private static final Pattern GRAPH_STUDIO =
        Pattern.compile("/graphstudio/api/[^/]+/(user|environment(?:/(attach|detach|reattach))?|jobs/([^/]+))");
    private static final Map<String, String> TRANSITIONS =
        Map.of("attach", "ATTACHING", "detach", "DETACHING", "reattach", "RESTARTING");

    private final HttpServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, String> credentials;
    private final long tokenLifetimeMillis;
    private final long jobMillis;
    private final int memoryLimit;
    private final Map<String, Long> tokenExpiries = new HashMap<>();
    private final Map<String, ObjectNode> jobs = new HashMap<>();
    private String status = "DETACHED";

    /** Starts the service on the loopback address; port 0 takes a free port. */
    public AdbService(int port, String tenant, String database, String username, String password,
                      long tokenLifetimeSeconds, long jobMillis, int memoryLimit) throws IOException {
        this.credentials = Map.of("tenant", tenant, "database", database, "username", username, "password", password);
        this.tokenLifetimeMillis = TimeUnit.SECONDS.toMillis(tokenLifetimeSeconds);
        this.jobMillis = jobMillis;
        this.memoryLimit = memoryLimit;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AdbService service = new AdbService(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
            args.length > 5 ? Long.parseLong(args[5]) : 3600, args.length > 6 ? Long.parseLong(args[6]) : 2000,
            args.length > 7 ? Integer.parseInt(args[7]) : 16);
        System.out.println("ADB service stand-in on http://localhost:" + service.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        timer.shutdownNow();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        JsonNode body = post ? JSON.readTree(exchange.getRequestBody()) : null;
        Matcher graphStudio = GRAPH_STUDIO.matcher(path);
        if (post && path.equals("/broker/pdbcs/token")) {
            boolean valid = credentials.entrySet().stream()
                .allMatch(credential -> credential.getValue().equals(body.path(credential.getKey()).asText()));
            send(exchange, valid ? 200 : 401, valid ? Map.of("token", issueToken()) : error("invalid credentials"));
        } else if (!graphStudio.matches() || post != (graphStudio.group(2) != null)) {
            send(exchange, 404, error("not found"));
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("invalid or expired token"));
        } else if (graphStudio.group(3) != null) {
            ObjectNode job = jobs.get(graphStudio.group(3));
            send(exchange, job == null ? 404 : 200, job == null ? error("no such job") : job);
        } else if (graphStudio.group(1).equals("user")) {
            send(exchange, 200, Map.of("username", credentials.get("username")));
        } else if (graphStudio.group(2) == null) {
            send(exchange, 200, Map.of("status", status));
        } else {
            startJob(exchange, graphStudio.group(2), body.path("memory").asInt());
        }
    }

    private void startJob(HttpExchange exchange, String operation, int memory) throws IOException {
        boolean attach = operation.equals("attach");
        if (attach && memory < 1) {
            send(exchange, 400, error("memory must be at least 1"));
        } else if (!status.equals(attach ? "DETACHED" : "ATTACHED")) {
            send(exchange, 409, error("environment is " + status));
        } else {
            String id = UUID.randomUUID().toString();
            ObjectNode job = JSON.createObjectNode().put("id", id).put("status", "RUNNING").putNull("error");
            jobs.put(id, job);
            status = TRANSITIONS.get(operation);
            String failure = attach && memory > memoryLimit
                ? "memory " + memory + " exceeds the limit of " + memoryLimit : null;
            String end = failure != null || operation.equals("detach") ? "DETACHED" : "ATTACHED";
            timer.schedule(() -> endJob(job, failure, end), jobMillis, TimeUnit.MILLISECONDS);
            send(exchange, 200, Map.of("id", id));
        }
    }

    private synchronized void endJob(ObjectNode job, String failure, String end) {
        status = end;
        job.put("status", failure == null ? "SUCCEEDED" : "FAILED").put("error", failure);
    }

    private String issueToken() {
        long expiry = System.currentTimeMillis() + tokenLifetimeMillis;
        String token = BASE64URL.encodeToString("{\"alg\":\"none\"}".getBytes(UTF_8)) + "."
            + BASE64URL.encodeToString(("{\"exp\":" + expiry / 1000 + "}").getBytes(UTF_8)) + "."
            + BASE64URL.encodeToString(UUID.randomUUID().toString().getBytes(UTF_8));
        tokenExpiries.put(token, expiry);
        return token;
    }

    private boolean authorized(String authorization) {
        Long expiry = authorization == null || !authorization.startsWith("Bearer ")
            ? null : tokenExpiries.get(authorization.substring("Bearer ".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static Map<String, String> error(String message) {
        return Map.of("error", message);
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
