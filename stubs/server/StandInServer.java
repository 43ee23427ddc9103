// Stand-in for the app's backend (its REST API and WebSocket), on the JDK alone: one HTTP/1.1
// server on 127.0.0.1 that answers what the app calls from the users,
// domains and teams in data.json and from what the app sends. Start: stubs/server/run PORT.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** The message types the app knows (Message2.MessageType); others are dropped. */
    static final Set<String> TYPES = Set.of("CONNECT", "DISCONNECT", "ERROR", "PONG", "ABORT", "ALERT", "ANNOTATION",
            "ANSWER", "AV_STATE", "CALL_SETUP", "CALL_SETUP_ACK", "CHAT", "HANGUP", "ICE", "IGNORE", "OFFER",
            "SESSION_HASH_UPDATED", "SNAPSHOT", "ZOOM", "EXPIRED");
    static final long UNCONNECTED_MS = 60_000, IDLE_SOCKET_MS = 11 * 60_000;
    static final int[] COLOURS = {0x3F7FBF, 0xBF5F3F, 0x4F9F5F, 0x8F5FAF, 0xBF9F3F, 0x3F9F9F};

    private final Map<String, Object> data;
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Timer sweeper;
    private int port;

    /** A session made by POST /sessions; online while its WebSocket is open. */
    static final class Sess {
        String id, userId, status = "ready", created;
        long createdMs;
        Map<String, Object> device;
        final List<Map<String, Object>> messages = new ArrayList<>();
        Conn conn;
    }

    /** One open WebSocket. Text frames wait until the client has sent a frame of its own. */
    static final class Conn {
        final Socket socket;
        final OutputStream out;
        final List<byte[]> pending = new ArrayList<>();
        boolean spoke;

        Conn(Socket socket, OutputStream out) { this.socket = socket; this.out = out; }

        /**
         * Holds every text frame in pending until the client's first frame, where the WebSocket
         * protocol lets a server send right after the 101 reply; what is sent is always one
         * unmasked, final frame per payload.
         */
        synchronized void frame(int opcode, byte[] p) {
            if (!spoke) { pending.add(p); return; }
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                f.write(0x80 | opcode);
                if (p.length < 126) f.write(p.length);
                else if (p.length < 65536) { f.write(126); f.write(p.length >> 8); f.write(p.length & 255); }
                else { f.write(127); f.write(ByteBuffer.allocate(8).putLong(p.length).array()); }
                f.write(p);
                f.writeTo(out);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void spoke() {
            if (spoke) return;
            spoke = true;
            for (byte[] p : pending) frame(1, p);
            pending.clear();
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    record Reply(int code, String type, byte[] body, String header) { }

    public StandInServer(int port) throws IOException { this(port, Path.of("stubs/server/data.json")); }

    @SuppressWarnings("unchecked")
    public StandInServer(int port, Path dataFile) throws IOException {
        this.port = port;
        data = (Map<String, Object>) Json.parse(Files.readString(dataFile));
        for (Object u : list(data, "users")) users.add(new LinkedHashMap<>(obj(u)));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/server/data.json")).start();
        System.out.println("stand-in server: REST http://127.0.0.1:" + s.port() + "  WebSocket ws://127.0.0.1:" + s.port() + "/?sessionId=");
        Thread.currentThread().join(); // the server's threads are daemons
    }

    /** Binds 127.0.0.1 (port 0 = a free one, kept for later restarts) and serves on daemon threads. */
    public synchronized StandInServer start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = server.getLocalPort();
        ServerSocket ss = server;
        daemon(() -> {
            while (!ss.isClosed()) {
                try { Socket s = ss.accept(); daemon(() -> serve(s)); } catch (IOException e) { return; }
            }
        });
        sweeper = new Timer("stand-in sweeper", true);
        sweeper.schedule(new TimerTask() { @Override public void run() { sweep(); } }, 5000, 5000);
        return this;
    }

    public int port() { return port; }

    /** Closes the listening socket and every open connection; start() serves the same port again. */
    public synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        if (sweeper != null) sweeper.cancel();
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
    }

    /** The bodies received by POST /logs, in order. */
    public List<String> logs() { synchronized (logs) { return new ArrayList<>(logs); } }

    /** The status ("ready" or "busy") a session holds, or null when there is no such session. */
    public synchronized String sessionStatus(String sessionId) {
        Sess s = sessions.get(sessionId);
        return s == null ? null : s.status;
    }

    /** An unsigned JWT (alg none) with the claims iss, sub, iat and exp. */
    public static String token(String iss, String sub, long validSeconds) {
        // The third part is left empty, as an unsigned JWT with alg none has it; exp is iat plus
        // validSeconds, so 36000 gives tokens that last ten hours.
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        Map<String, Object> claims = map("iss", iss, "sub", sub, "iat", now, "exp", now + validSeconds);
        return b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b.encodeToString(Json.write(claims).getBytes(UTF_8)) + ".";
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        sockets.add(s);
        try (s) {
            InputStream in = new java.io.BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = line(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> h = new HashMap<>();
                for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
                }
                // Reads exactly Content-Length bytes, or none without that header; a chunked
                // request body, which HTTP/1.1 servers must accept, is not decoded.
                String body = new String(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))), UTF_8);
                // Only the Upgrade header is checked: the method and Sec-WebSocket-Version, which
                // the WebSocket handshake requires to be GET and 13, are not.
                if ("websocket".equalsIgnoreCase(h.get("upgrade"))) { webSocket(s, in, out, request[1], h); return; }
                Reply r = handle(request[0], request[1], h, body);
                out.write(("HTTP/1.1 " + r.code + " " + reason(r.code) + "\r\nContent-Type: " + r.type
                        + "\r\nContent-Length: " + r.body.length + (r.header == null ? "" : "\r\n" + r.header)
                        + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(r.body);
                out.flush();
                // Keeps the connection for further requests unless the client sends Connection:
                // close, HTTP/1.0 requests included, though HTTP/1.0 closes by default.
                if ("close".equalsIgnoreCase(h.get("connection"))) return;
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            sockets.remove(s);
        }
    }

    private Reply handle(String method, String target, Map<String, String> h, String body) {
        String path = target.split("\\?")[0];
        Map<String, String> query = query(target);
        String base = "http://" + h.getOrDefault("host", "127.0.0.1:" + port);
        if (method.equals("GET") && path.startsWith("/pictures/")) {
            Map<String, Object> u = user(path.substring(10).replace(".png", ""));
            return u == null ? error(404, "no such picture")
                    : new Reply(200, "image/png", png(COLOURS[Math.floorMod(u.get("userId").hashCode(), COLOURS.length)]), null);
        }
        if (method.equals("GET") && path.equals("/survey")) {
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><h3>How was the call?</h3><form method=\"post\" "
                    + "action=\"form/submit\"><input name=\"rating\" type=\"number\" min=\"1\" max=\"5\"><button>Send</button>"
                    + "</form></body></html>").getBytes(UTF_8), null);
        }
        if (method.equals("POST") && path.equals("/form/submit")) return json(200, map("submitted", body));
        Map<String, Object> me = auth(h.get("authorization"));
        if (me == null) return new Reply(401, "application/json; charset=utf-8",
                "{\"error\":\"invalid or expired token\"}".getBytes(UTF_8), "WWW-Authenticate: Bearer realm=\"stand-in\", error=\"invalid_token\"");
        Map<String, Object> in;
        try {
            in = body.isBlank() ? new LinkedHashMap<>() : obj(Json.parse(body));
        } catch (IllegalArgumentException e) {
            in = null;
        }
        if (in == null) return error(400, "the body must be a JSON object");
        synchronized (this) {
            if (method.equals("PUT") && path.startsWith("/sessions/")) return putSession(me, path.substring(10), in);
            switch (method + " " + path) {
                case "GET /teams": {
                    List<Object> out = new ArrayList<>();
                    for (Object t : list(data, "teams")) if (sees(me, obj(t))) out.add(team(obj(t)));
                    return json(200, out);
                }
                case "GET /clients": {
                    String sid = query.get("sessionId");
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> u : users) {
                        if (!u.get("domainId").equals(me.get("domainId"))) continue;
                        if (sid != null ? sessions.containsKey(sid) && sessions.get(sid).userId.equals(u.get("userId")) : seesUser(me, u)) out.add(client(u, base));
                    }
                    return json(200, out);
                }
                case "POST /sessions": return postSession(me, in, base);
                case "POST /users/invite": return invite(me, in, base);
                case "POST /users/authenticateWearable": {
                    Object name = in.get("name");
                    for (Map<String, Object> u : users) {
                        if (u.get("domainId").equals(me.get("domainId")) && name != null && (name.equals(u.get("email")) || name.equals(u.get("name")))) {
                            Object timeout = at(domain(u), "configuration", "tokenTimeoutSeconds");
                            long ttl = timeout instanceof Number n && n.longValue() > 0 ? n.longValue() : 36000;
                            return json(200, map("idToken", token(base + "/", (String) u.get("email"), ttl),
                                    "refreshToken", token(base + "/", (String) u.get("email"), 30L * 86400)));
                        }
                    }
                    return error(404, "no user named " + name + " in this domain");
                }
                case "POST /turn": {
                    List<Object> out = new ArrayList<>();
                    for (Object o : list(data, "iceServers")) {
                        Map<String, Object> ice = new LinkedHashMap<>(obj(o));
                        if (String.valueOf(ice.get("url")).startsWith("turn")) {
                            String name = (System.currentTimeMillis() / 1000 + 86400) + ":" + me.get("userId");
                            ice.put("username", name);
                            ice.put("credential", hmac(String.valueOf(data.get("turnSecret")), name));
                        }
                        out.add(ice);
                    }
                    return json(200, map("ice_servers", out));
                }
                case "POST /logs": {
                    logs.add(body);
                    System.out.println("[logs] " + me.get("email") + " " + body);
                    return json(200, map("logged", logs.size()));
                }
                default: return error(404, "no " + method + " " + path);
            }
        }
    }

    private Reply postSession(Map<String, Object> me, Map<String, Object> in, String base) {
        Map<String, Object> device = obj(in.get("device"));
        if (device == null || !(device.get("identifier") instanceof String) || !(device.get("type") instanceof String)) {
            return error(400, "device.identifier and device.type are required");
        }
        Sess s = new Sess();
        s.id = UUID.randomUUID().toString();
        s.userId = (String) me.get("userId");
        s.device = map("identifier", device.get("identifier"), "type", device.get("type"));
        s.createdMs = System.currentTimeMillis();
        s.created = TIME.format(Instant.ofEpochMilli(s.createdMs));
        sessions.put(s.id, s);
        changed(s.userId, s.id);
        Map<String, Object> c = client(me, base);
        c.put("sessions", List.of(session(s)));
        return json(201, c);
    }

    private Reply putSession(Map<String, Object> me, String id, Map<String, Object> in) {
        Sess s = sessions.get(id);
        if (s == null) return error(404, "no session " + id);
        if (!s.userId.equals(me.get("userId"))) return error(403, "not your session");
        Object status = in.get("status");
        if (!"busy".equals(status) && !"ready".equals(status)) return error(400, "status must be busy or ready");
        s.status = (String) status;
        changed(s.userId, s.id);
        return json(200, session(s));
    }

    private Reply invite(Map<String, Object> me, Map<String, Object> in, String base) {
        Object email = in.get("email"), name = in.get("name");
        if (!(email instanceof String) || !((String) email).contains("@")) return error(400, "email is required");
        if ("guest".equals(me.get("role"))) return error(403, "guests cannot invite");
        if (user((String) email) != null) return error(409, email + " already has an account");
        Map<String, Object> guest = map("userId", "guest-" + UUID.randomUUID().toString().substring(0, 8), "email", email,
                "name", name instanceof String && !((String) name).isBlank() ? name : email, "role", "guest",
                "domainId", me.get("domainId"), "teamIds", List.of(), "referringUserId", me.get("userId"));
        users.add(guest);
        changed((String) guest.get("userId"), null);
        return json(201, client(guest, base));
    }

    /** The user the bearer token's payload names (sub = email or userId), if it has not expired. */
    private Map<String, Object> auth(String header) {
        if (header == null || !header.regionMatches(true, 0, "bearer ", 0, 7)) return null;
        try {
            // Only the payload is decoded. The alg and the signature are never checked, so any
            // token with a future exp and a sub naming a known user passes. Standard Base64
            // characters and padding are mapped to the URL alphabet first, so either alphabet
            // decodes.
            String payload = header.substring(7).trim().split("\\.")[1].replace('+', '-').replace('/', '_').replace("=", "");
            Map<String, Object> claims = obj(Json.parse(new String(Base64.getUrlDecoder().decode(payload), UTF_8)));
            if (!(claims.get("exp") instanceof Number exp) || exp.longValue() * 1000 <= System.currentTimeMillis()) return null;
            return claims.get("sub") instanceof String sub ? user(sub) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- WebSocket ----

    private void webSocket(Socket sock, InputStream in, OutputStream out, String target, Map<String, String> h) throws IOException {
        Map<String, Object> me = auth(h.get("authorization"));
        String id = query(target).get("sessionId"), key = h.get("sec-websocket-key");
        Sess s;
        Conn c;
        synchronized (this) {
            s = id == null ? null : sessions.get(id);
            String fail = me == null ? "401 Unauthorized\r\nWWW-Authenticate: Bearer realm=\"stand-in\", error=\"invalid_token\""
                    : s == null || !s.userId.equals(me.get("userId")) ? "404 Not Found" : key == null ? "400 Bad Request" : null;
            if (fail != null) {
                out.write(("HTTP/1.1 " + fail + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                out.flush();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(sha1(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(ISO_8859_1));
            out.flush();
            if (s.conn != null) s.conn.close();
            c = s.conn = new Conn(sock, out);
            changed(s.userId, s.id);
        }
        sock.setSoTimeout((int) IDLE_SOCKET_MS);
        try {
            readFrames(new DataInputStream(in), c, s);
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                if (s.conn == c) { // the socket is gone: the session expires with it
                    sessions.remove(s.id);
                    changed(s.userId, null);
                }
            }
        }
    }

    private void readFrames(DataInputStream in, Conn c, Sess s) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 1;
        while (true) {
            int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), opcode = b0 & 15;
            long len = b1 & 127;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            // Frames over 16 MiB (16 << 20 bytes) end the connection; this cap is the server's
            // own, not the protocol's.
            if (len > 16 << 20) throw new IOException("frame too large");
            byte[] mask = new byte[4], p = new byte[(int) len];
            // Unmasked client frames are read as they are, where the WebSocket protocol has the
            // server close the connection; the RSV bits are ignored.
            if ((b1 & 128) != 0) in.readFully(mask);
            in.readFully(p);
            for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            // Any frame, a ping included, releases the held text frames.
            c.spoke();
            // A ping gets a pong with the same payload. A close gets an empty close frame with no
            // status code, and reading stops. Pongs and opcodes above 2 are dropped without
            // failing the connection.
            if (opcode == 9) c.frame(10, p);
            else if (opcode == 8) { c.frame(8, new byte[0]); return; }
            else if (opcode <= 2) {
                if (opcode != 0) messageOpcode = opcode;
                message.write(p);
                if ((b0 & 128) != 0) {
                    // Binary messages are gathered and then dropped. Text is decoded as UTF-8 with
                    // malformed bytes replaced, where the WebSocket protocol fails the connection
                    // on invalid UTF-8.
                    if (messageOpcode == 1) onText(s, message.toString(UTF_8));
                    message.reset();
                }
            }
        }
    }

    /** Stamps and routes one message from a session; keeps ALERTs in the sender's session until ABORT "ALERT". */
    private synchronized void onText(Sess from, String text) {
        Map<String, Object> m;
        try { m = obj(Json.parse(text)); } catch (IllegalArgumentException e) { return; }
        if (m == null || !TYPES.contains(m.get("type")) || !sessions.containsKey(from.id)) return;
        String type = (String) m.get("type");
        stamp(m, from.id);
        Map<String, Object> to = obj(m.get("to"));
        if (type.equals("CALL_SETUP") && (m.get("payload") == null || "".equals(m.get("payload")))) {
            m.put("payload", UUID.randomUUID().toString()); // the call id both ends use
        }
        boolean changed = false;
        if (type.equals("ALERT") && !list(to, "teamIds").isEmpty()) {
            if (!(m.get("ttl") instanceof Number)) m.put("ttl", 3600L);
            changed = from.messages.add(m);
        } else if (type.equals("ABORT") && "ALERT".equals(m.get("payload"))) {
            List<Object> teams = list(to, "teamIds");
            changed = from.messages.removeIf(a -> teams.isEmpty() || !Collections.disjoint(teams, list(obj(a.get("to")), "teamIds")));
        }
        byte[] out = Json.write(m).getBytes(UTF_8);
        Object domain = user(from.userId).get("domainId");
        for (Sess r : sessions.values()) {
            if (r == from || r.conn == null || !domain.equals(user(r.userId).get("domainId"))) continue;
            if (list(to, "sessionIds").contains(r.id) || list(to, "userIds").contains(r.userId)
                    || !Collections.disjoint(list(to, "teamIds"), list(user(r.userId), "teamIds"))) r.conn.frame(1, out);
        }
        if (changed) changed(from.userId, from.id);
    }

    /** SESSION_HASH_UPDATED (payload: the user's new sessionHash) to every other open socket of the domain. */
    private void changed(String userId, String cause) {
        Map<String, Object> u = user(userId);
        byte[] out = Json.write(stamp(map("type", "SESSION_HASH_UPDATED", "payload", sessionHash(userId)), cause)).getBytes(UTF_8);
        for (Sess r : sessions.values()) {
            if (r.conn != null && !r.id.equals(cause) && u.get("domainId").equals(user(r.userId).get("domainId"))) r.conn.frame(1, out);
        }
    }

    /** Drops sessions that never opened their socket and ALERTs past their ttl. */
    private synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Sess s : new ArrayList<>(sessions.values())) {
            boolean gone = s.conn == null && now - s.createdMs > UNCONNECTED_MS;
            boolean expired = s.messages.removeIf(m -> Instant.parse((String) m.get("created")).toEpochMilli()
                    + ((Number) m.get("ttl")).longValue() * 1000 < now);
            if (gone) sessions.remove(s.id);
            if (gone || expired) changed(s.userId, null);
        }
    }

    // ---- JSON of the models ----

    private Map<String, Object> client(Map<String, Object> u, String base) {
        Map<String, Object> d = domain(u);
        List<Object> teams = new ArrayList<>(List.of(map("domainId", d.get("domainId"), "name", d.get("name"))));
        for (Object t : list(data, "teams")) if (list(u, "teamIds").contains(obj(t).get("teamId"))) teams.add(team(obj(t)));
        Map<String, Object> c = map("userId", u.get("userId"), "email", u.get("email"), "role", u.get("role"), "name", u.get("name"),
                "picture", base + "/pictures/" + u.get("userId") + ".png", "sessionHash", sessionHash((String) u.get("userId")),
                "domain", d, "teams", teams, "sessions", sessions((String) u.get("userId")));
        c.put("referringUserId", u.get("referringUserId"));
        c.values().removeIf(v -> v == null); // optional keys ("name", "referringUserId") only when set
        // the survey page is served here: a path in the data file names a page of this server
        Map<String, Object> survey = obj(at(d, "configuration", "surveys", "user"));
        if (survey != null && String.valueOf(survey.get("url")).startsWith("/")) survey.put("url", base + survey.get("url"));
        return c;
    }

    private Map<String, Object> session(Sess s) {
        return map("sessionId", s.id, "device", s.device, "status", s.status, "presence", s.conn != null ? "online" : "offline",
                "created", s.created, "messages", new ArrayList<>(s.messages));
    }

    private List<Object> sessions(String userId) {
        List<Object> out = new ArrayList<>();
        for (Sess s : sessions.values()) if (s.userId.equals(userId)) out.add(session(s));
        return out;
    }

    private String sessionHash(String userId) {
        return Integer.toHexString(Json.write(sessions(userId)).hashCode());
    }

    private static Map<String, Object> team(Map<String, Object> t) {
        Map<String, Object> out = map("teamId", t.get("teamId"), "name", t.get("name"));
        if (t.get("type") != null) out.put("type", t.get("type"));
        return out;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> domain(Map<String, Object> u) {
        for (Object d : list(data, "domains")) {
            if (obj(d).get("domainId").equals(u.get("domainId"))) return (Map<String, Object>) Json.parse(Json.write(d)); // a copy
        }
        throw new IllegalStateException("no domain " + u.get("domainId"));
    }

    /** Whether user me may see team t (restricted users and guests: only their own; private teams: members). */
    private boolean sees(Map<String, Object> me, Map<String, Object> t) {
        boolean member = list(me, "teamIds").contains(t.get("teamId"));
        return me.get("domainId").equals(t.get("domainId")) && (member
                || !"private".equals(t.get("type")) && !"guest".equals(me.get("role")) && !"restrictedUser".equals(me.get("role")));
    }

    /** Whether user me gets user u in GET /clients (guests: self and their referrer; restricted users: self and team mates). */
    private boolean seesUser(Map<String, Object> me, Map<String, Object> u) {
        if (me == u) return true;
        if ("guest".equals(me.get("role"))) return u.get("userId").equals(me.get("referringUserId"));
        if ("restrictedUser".equals(me.get("role"))) return !Collections.disjoint(list(me, "teamIds"), list(u, "teamIds"));
        return true;
    }

    private synchronized Map<String, Object> user(String emailOrId) {
        for (Map<String, Object> u : users) {
            if (emailOrId.equalsIgnoreCase((String) u.get("email")) || emailOrId.equals(u.get("userId"))) return u;
        }
        return null;
    }

    // ---- helpers ----

    private static Map<String, Object> stamp(Map<String, Object> m, String from) {
        if (from != null) m.put("from", from);
        m.put("messageId", UUID.randomUUID().toString());
        m.put("created", TIME.format(Instant.now()));
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    /** The value at a path of object keys, or null. */
    static Object at(Object o, String... keys) {
        for (String k : keys) o = obj(o) == null ? null : obj(o).get(k);
        return o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        return m != null && m.get(key) instanceof List ? (List<Object>) m.get(key) : List.of();
    }

    private static Map<String, String> query(String target) {
        Map<String, String> q = new HashMap<>();
        int i = target.indexOf('?');
        if (i >= 0) for (String kv : target.substring(i + 1).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(ISO_8859_1);
            if (c != '\r') b.write(c);
        }
        return b.toString(ISO_8859_1);
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8), null);
    }

    private static Reply error(int code, String message) { return json(code, map("error", message)); }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Conflict";
        }
    }

    private static byte[] sha1(String s) {
        try { return MessageDigest.getInstance("SHA-1").digest(s.getBytes(ISO_8859_1)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hmac(String secret, String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x64 PNG of one solid colour. */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
            for (int y = 0; y < 64; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < 64; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
            png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(d);
        out.write(ByteBuffer.allocate(4).putInt(d.length).array());
        out.write(type.getBytes(ISO_8859_1));
        out.write(d);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        t.start();
    }
}
