// Stand-in of the relay directory that resolves QuickConnect IDs, for tests and local runs only
// (not the real service). It speaks the small protocol of the client's RelayManager.
package noteserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A relay directory on 127.0.0.1: IDs registered with it ({@link #register}) resolve to the
 * address and port of a note server (stand-in). It answers
 * <ul>
 * <li>{@code GET /resolve?id=ID&service=SERVICE_ID}: {@code {"success":true,"data":{"serverId2":..,
 * "region":"local","controlHost":..,"fingerprints":[],"addresses":[{"host":..,"port":..,
 * "connectivity":2}]}}} for a registered ID (every service gets the registered address), else
 * {@code {"success":false,"errno":4}};</li>
 * <li>{@code GET|POST /register?id=ID&port=PORT[&host=HOST][&server_id=SERVER_ID]}: registers the
 * ID again (for instance after the server moved to another port).</li>
 * </ul>
 * The client reads the directory's base URL from the system property {@code syhttp3.relay.url}.
 */
public final class RelayServer {
    /** errno answered for an ID nobody registered. */
    public static final int ERRNO_UNKNOWN_ID = 4;
    /** Connectivity code of a server reached on the local network (Connectivity.QC_INTERNAL). */
    private static final int QC_INTERNAL = 2;

    private static final class Entry {
        final String serverId2;
        final String host;
        final int port;

        Entry(String serverId2, String host, int port) {
            this.serverId2 = serverId2;
            this.host = host;
            this.port = port;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Entry> ids = new HashMap<>();

    private RelayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "relayserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ================================================================ programmatic API

    /** Starts a relay directory on 127.0.0.1:port (0 = any free port). */
    public static RelayServer start(int port) throws IOException {
        return new RelayServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for the client's setting {@code syhttp3.relay.url}. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Registers (or registers again) an ID for a server with the given server id at host:port. */
    public void register(String quickConnectId, String serverId2, String host, int port) {
        synchronized (ids) { ids.put(quickConnectId.toLowerCase(Locale.ROOT), new Entry(serverId2, host, port)); }
    }

    /** Registers an ID for the note stand-in at its current address. */
    public void register(String quickConnectId, NoteServer server) {
        register(quickConnectId, server.serverId(), "127.0.0.1", server.port());
    }

    /** Registers an ID again at a new port of the same host and server. */
    public void reRegister(String quickConnectId, int port) {
        synchronized (ids) {
            Entry e = ids.get(quickConnectId.toLowerCase(Locale.ROOT));
            if (e == null) throw new IllegalArgumentException("not registered: " + quickConnectId);
            ids.put(quickConnectId.toLowerCase(Locale.ROOT), new Entry(e.serverId2, e.host, port));
        }
    }

    // ================================================================ HTTP

    private void handle(HttpExchange ex) {
        try {
            ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            JsonObject answer;
            if (path.equals("/resolve")) {
                answer = resolve(q.getOrDefault("id", ""));
            } else if (path.equals("/register") && q.containsKey("id") && q.containsKey("port")) {
                String id = q.get("id");
                int port = Integer.parseInt(q.get("port"));
                Entry old;
                synchronized (ids) { old = ids.get(id.toLowerCase(Locale.ROOT)); }
                String serverId2 = q.getOrDefault("server_id", old != null ? old.serverId2 : "notestandin");
                register(id, serverId2, q.getOrDefault("host", "127.0.0.1"), port);
                answer = new JsonObject();
                answer.addProperty("success", true);
            } else {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Throwable t) {
            System.err.println("relayserver: " + t);
            try {
                send(ex, 500, "internal error".getBytes(StandardCharsets.UTF_8), "text/plain");
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject resolve(String id) {
        Entry e;
        synchronized (ids) { e = ids.get(id.toLowerCase(Locale.ROOT)); }
        JsonObject o = new JsonObject();
        if (e == null) {
            o.addProperty("success", false);
            o.addProperty("errno", ERRNO_UNKNOWN_ID);
            return o;
        }
        JsonObject address = new JsonObject();
        address.addProperty("host", e.host);
        address.addProperty("port", e.port);
        address.addProperty("connectivity", QC_INTERNAL);
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        JsonObject data = new JsonObject();
        data.addProperty("serverId2", e.serverId2);
        data.addProperty("region", "local");
        data.addProperty("controlHost", "127.0.0.1:" + port());
        data.add("fingerprints", new JsonArray());
        data.add("addresses", addresses);
        o.addProperty("success", true);
        o.add("data", data);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ================================================================ command line

    /** {@code --port N [--id ID --server HOST:PORT [--server-id SERVER_ID]]} */
    public static void main(String[] args) throws IOException {
        int port = 5100;
        String id = null, server = null, serverId = "notestandin";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--id": id = args[++i]; break;
                case "--server": server = args[++i]; break;
                case "--server-id": serverId = args[++i]; break;
                default:
                    System.err.println("usage: RelayServer --port N [--id ID --server HOST:PORT [--server-id SERVER_ID]]");
                    System.exit(2);
            }
        }
        RelayServer s = start(port);
        if (id != null && server != null) {
            int colon = server.lastIndexOf(':');
            s.register(id, serverId, server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        }
        System.out.println("relay stand-in listening on " + s.baseUrl() + " (client setting -Dsyhttp3.relay.url="
                + s.baseUrl() + ")");
    }
}
