// Stand-in for the appointment service (https://<service>.<baseDomain>/api), which can't be had here.
// It serves the app's three calls over HTTPS on 127.0.0.1:443 (a hosts file points the app's host here)
// with the key in the system property test.tls.keystore; its rooms live in memory, set by its caller.
package appointmentservice;

import com.opentok.android.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppointmentService {

    public static class Room {
        public final int id;
        public final String name;
        public final String pin;
        public final String role;
        public final String sessionId = UUID.randomUUID().toString();
        public volatile boolean moderatorPresent = true;
        public volatile boolean locked = false;

        public Room(int id, String name, String pin, String role) {
            this.id = id;
            this.name = name;
            this.pin = pin;
            this.role = role;
        }
    }

    public static final int API_KEY = 4711;
    /** The tokens' lifetime in seconds. */
    private static final int TOKEN_LIFETIME = 60;
    public static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    public static final AtomicInteger joinRequests = new AtomicInteger();
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the service once; later calls only forget the rooms. */
    public static synchronized void start() throws Exception {
        ROOMS.clear();
        joinRequests.set(0);
        if (server != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", AppointmentService::handle);
        server.start();
    }

    public static Room addRoom(int id, String name, String pin, String role) {
        Room room = new Room(id, name, pin, role);
        ROOMS.put(name, room);
        return room;
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/token")) {
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
                reply.put("token", token).put("expiration", TOKEN_LIFETIME);
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Long validUntil = auth == null ? null : TOKENS.get(auth.replaceFirst("^Bearer ", ""));
                if (validUntil == null || validUntil < System.currentTimeMillis())
                    throw new RefusedException(401, "Invalid token.");
                if (path.equals("/api/join"))
                    join(body, reply);
                else if (path.equals("/api/poller"))
                    poll(body, reply);
                else
                    throw new RefusedException(404, "Not found.");
            }
        } catch (RefusedException e) {
            status = e.status;
            reply = new JSONObject(Map.of("message", e.getMessage()));
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject(Map.of("message", String.valueOf(e.getMessage())));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
        }
    }

    private static Room room(Room room, String pin) throws RefusedException {
        if (room == null)
            throw new RefusedException(404, "Unknown room.");
        if (!room.pin.equals(pin))
            throw new RefusedException(403, "Wrong pin.");
        return room;
    }

    private static void join(JSONObject body, JSONObject reply) throws Exception {
        joinRequests.incrementAndGet();
        Room room = room(ROOMS.get(body.getString("room_name")), body.getString("pin"));
        if (!room.moderatorPresent)
            throw new RefusedException(403, "Moderator not present.");
        reply.put("room_id", room.id).put("apikey", API_KEY).put("session_id", room.sessionId)
                .put("token", Session.tokenFor(body.getString("name"))).put("role", room.role);
    }

    private static void poll(JSONObject body, JSONObject reply) throws Exception {
        Room found = null;
        for (Room room : ROOMS.values()) {
            if (room.id == body.getInt("room_id") && room.sessionId.equals(body.getString("session_id")))
                found = room;
        }
        Room room = room(found, body.getString("pin"));
        reply.put("sequence_number", body.getInt("sequence_number") + 1)
                .put("room_status", room.locked ? "locked" : "available");
    }

    private static class RefusedException extends Exception {
        final int status;

        RefusedException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
