// Stand-in of the NAS note server, for tests and local runs only (not the real product).
// HTTP front end (loopback only), command line, and the programmatic API used by tests.
package noteserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import noteserver.Api.ApiError;
import noteserver.Api.Binary;
import noteserver.Api.Part;
import noteserver.Api.Req;
import noteserver.Store.Note;
import noteserver.Store.Notebook;
import noteserver.Store.Obj;
import noteserver.Store.Smart;

/**
 * A small, really storing stand-in of the note server's web API (see the survey server_api.md).
 * Binds to 127.0.0.1 only. Start with {@link #start(int)}, add users with {@link #addUser}.
 */
public final class NoteServer {
    private HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final Api api;

    private NoteServer(int port) throws IOException {
        this(port, false);
    }

    private NoteServer(int port, boolean https) throws IOException {
        api = new Api(store, new Crypto(), this);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port);
        if (https) {
            HttpsServer tls = HttpsServer.create(address, 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.context()));
            http = tls;
        } else {
            http = HttpServer.create(address, 0);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "noteserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ================================================================ programmatic API

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static NoteServer start(int port) throws IOException {
        return new NoteServer(port);
    }

    /** Starts a server with the given server id (answered by /webman/pingpong.cgi). */
    public static NoteServer start(int port, String serverId) throws IOException {
        NoteServer s = new NoteServer(port);
        if (serverId != null) s.setServerId(serverId);
        return s;
    }

    /** Starts a server on 127.0.0.1:port that answers https only, with a self-signed certificate. */
    public static NoteServer startHttps(int port) throws IOException {
        return new NoteServer(port, true);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Moves the server to 127.0.0.1:port (0 = any free port), keeping its data and sessions. */
    public void moveTo(int port) throws IOException {
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        moved.setExecutor(pool);
        moved.createContext("/", this::handle);
        http.stop(0);
        http = moved;
        moved.start();
    }

    /** Adds a user (with its preset notebook); returns the uid. The first user is admin. */
    public long addUser(String account, String password, String otpSecretOrNull) {
        synchronized (store) { return store.addUser(account, password, otpSecretOrNull).uid; }
    }

    /** Adds (or extends) a group; every user is also in the group "users". Returns the gid. */
    public long addGroup(String name, String... members) {
        synchronized (store) {
            Store.Group g = store.addGroup(name);
            for (String m : members) g.members.add(uidOf(m));
            return g.gid;
        }
    }

    public void setServerId(String id) { synchronized (store) { store.serverId = id; } }

    public String serverId() { synchronized (store) { return store.serverId; } }

    /** The Setting "search_attachment" answer (default true). */
    public void setSearchAttachment(boolean on) { synchronized (store) { store.searchAttachment = on; } }

    /** When true (default) login credentials and note passwords must arrive in the encrypted field. */
    public void setRequireEncryption(boolean on) { api.requireEncryption = on; }

    /** The data-store hash reported by SYNO.NoteStation.Info. */
    public String hash() { synchronized (store) { return store.hash; } }

    /** Forgets all sessions (next call answers 119, as after a session expiry). */
    public void dropSessions() { synchronized (store) { store.sessions.clear(); } }

    /** Current TOTP code for a base32 secret (helper for OTP logins in tests). */
    public static String totp(String base32Secret) { return Crypto.totp(base32Secret, System.currentTimeMillis() / 1000); }

    // ---- edits made "on the server" by another client of the given user (commit device "server")

    public String defaultNotebookId(String account) {
        synchronized (store) { return store.defaultNotebook(uidOf(account)).id; }
    }

    public String createNotebook(String account, String title) {
        return id(as(account, "Notebook", "create", 1, "title", title));
    }

    public void renameNotebook(String account, String notebookId, String title) {
        as(account, "Notebook", "set", 1, "object_id", notebookId, "title", title);
    }

    /** Creates a note (notebookId null = the preset notebook); returns its id. */
    public String createNote(String account, String notebookId, String title, String content) {
        if (notebookId == null) notebookId = defaultNotebookId(account);
        return id(as(account, "Note", "create", 1, "parent_id", notebookId, "title", title, "content", content,
                "commit_msg", commit()));
    }

    /** Changes title and/or content (null = unchanged); a new ver and history entry result. */
    public void updateNote(String account, String noteId, String titleOrNull, String contentOrNull) {
        as(account, "Note", "set", 1, "object_id", noteId, "title", titleOrNull, "content", contentOrNull, "commit_msg", commit());
    }

    public void setNoteTags(String account, String noteId, String... tags) {
        as(account, "Note", "set", 1, "object_id", noteId, "tag", Arrays.asList(tags), "commit_msg", commit());
    }

    public void moveNote(String account, String noteId, String notebookId) {
        as(account, "Note", "set", 1, "object_id", noteId, "parent_id", notebookId, "commit_msg", commit());
    }

    /** Sets a note's creation time (unix seconds), as for a note written long ago. */
    public void setNoteCtime(String account, String noteId, long ctime) {
        as(account, "Note", "set", 1, "object_id", noteId, "ctime", ctime, "commit_msg", commit());
    }

    /** Sets where a note was written: coordinates and the place's name. */
    public void setNoteLocation(String account, String noteId, double latitude, double longitude, String location) {
        as(account, "Note", "set", 1, "object_id", noteId, "latitude", latitude, "longitude", longitude,
                "location", location, "commit_msg", commit());
    }

    /** Adds an attachment to a note; returns the server file id. */
    public String addAttachment(String account, String noteId, String fileName, String mimeType, byte[] data) {
        JsonObject a = new JsonObject();
        a.addProperty("action", "create");
        a.addProperty("name", "part0");
        a.addProperty("format", "raw");
        JsonArray list = new JsonArray();
        list.add(a);
        Req r = req(account, "Note", "set", 1, "object_id", noteId, "attachment", list, "commit_msg", commit());
        Part p = new Part();
        p.filename = fileName;
        p.type = mimeType;
        p.data = data;
        r.files.put("part0", p);
        synchronized (store) {
            Set<String> before = new HashSet<>(store.notes.containsKey(noteId) ? store.notes.get(noteId).atts.keySet() : Set.of());
            run(r);
            for (String k : store.notes.get(noteId).atts.keySet()) if (!before.contains(k)) return k;
            return null;
        }
    }

    public void deleteAttachment(String account, String noteId, String fileId) {
        JsonObject a = new JsonObject();
        a.addProperty("action", "delete");
        a.addProperty("name", fileId);
        JsonArray list = new JsonArray();
        list.add(a);
        as(account, "Note", "set", 1, "object_id", noteId, "attachment", list, "commit_msg", commit());
    }

    /** Makes a note encrypted with the client's cipher format (content is encrypted here). */
    public void encryptNote(String account, String noteId, String plainContent, String password) {
        as(account, "Note", "set", 1, "object_id", noteId, "encrypt", true,
                "content", Crypto.noteEncrypt(plainContent, password), "commit_msg", commit());
    }

    /** recycle=true moves to the recycle bin, false purges. */
    public void deleteNote(String account, String noteId, boolean recycle) {
        as(account, "Note", "delete", 1, "object_id", noteId, "recycle", recycle);
    }

    public void renameTag(String account, String oldTitle, String newTitle) {
        as(account, "Tag", "set", 1, "tag_id", Store.tagId(oldTitle, uidOf(account)), "title", newTitle);
    }

    public String createTodo(String account, String title, String parentTodoIdOrNull) {
        return id(as(account, "Todo", "create", 2, "title", title, "done", false, "parent_id", parentTodoIdOrNull));
    }

    public void setTodo(String account, String todoId, String titleOrNull, Boolean doneOrNull) {
        as(account, "Todo", "set", 2, "object_id", List.of(todoId), "title", titleOrNull, "done", doneOrNull);
    }

    public void deleteTodo(String account, String todoId) {
        as(account, "Todo", "delete", 1, "object_id", List.of(todoId));
    }

    /** Creates a smart notebook; queryJson like {"tag":["work@1026"],"tag_operator":"or"}. */
    public String createSmart(String account, String title, String queryJson) {
        return id(as(account, "Smart", "create", 1, "title", title, "query", JsonParser.parseString(queryJson)));
    }

    /** Shares a note/notebook/smart with a user (perm "rw"/"ro"; null removes the user). */
    public void share(String ownerAccount, String objectId, String username, String perm) {
        as(ownerAccount, "Permission", "set", 1, "object_id", objectId, "enabled", true);
        if (perm == null) as(ownerAccount, "Permission.User", "delete", 1, "object_id", objectId, "username", username);
        else as(ownerAccount, "Permission.User", "set", 1, "object_id", objectId, "username", username, "perm", perm);
    }

    /** Adds a shortcut to a note, notebook or smart notebook of (or shared with) the account. */
    public void addShortcut(String account, String objectId) {
        as(account, "Shortcut", "set", 1, "object_id", objectId);
    }

    // ---- read back (the JSON the API answers, as seen by the account)

    public JsonObject note(String account, String noteId) { return obj(as(account, "Note", "get", 1, "object_id", noteId)); }

    public List<JsonObject> notes(String account) { return items(as(account, "Note", "list", 1), "notes"); }

    public JsonObject notebook(String account, String id) { return obj(as(account, "Notebook", "get", 1, "object_id", id)); }

    public List<JsonObject> notebooks(String account) { return items(as(account, "Notebook", "list", 1), "notebooks"); }

    public List<JsonObject> tags(String account) { return items(as(account, "Tag", "list", 1), "tags"); }

    public List<JsonObject> todos(String account) {
        JsonObject f = new JsonObject();
        f.addProperty("parent_id", "*");
        return items(as(account, "Todo", "list", 2, "filter", f), "todos");
    }

    public List<JsonObject> smarts(String account) { return items(as(account, "Smart", "list", 1), "smarts"); }

    public List<JsonObject> shortcuts(String account) { return items(as(account, "Shortcut", "list", 1), "shortcuts"); }

    /** How many encrypted-note tokens the stand-in holds for the note. */
    public long tokens(String noteId) {
        synchronized (store) { return store.tokens.values().stream().filter(t -> noteId.equals(t.noteId)).count(); }
    }

    /** Stored bytes of an attachment (current or historical), or null. */
    public byte[] attachment(String noteId, String fileId) {
        synchronized (store) {
            Note n = store.notes.get(noteId);
            Store.Att a = n == null ? null : Api.findAtt(n, null, fileId);
            return a == null ? null : a.data.clone();
        }
    }

    // ---- helpers of the programmatic API

    private long uidOf(String account) {
        synchronized (store) {
            Store.User u = store.userByName(account);
            if (u == null) throw new IllegalArgumentException("no such user: " + account);
            return u.uid;
        }
    }

    private static JsonObject commit() {
        JsonObject o = new JsonObject();
        o.addProperty("device", "server");
        return o;
    }

    private Req req(String account, String apiName, String method, int version, Object... kv) {
        Req r = new Req();
        r.asUid = uidOf(account);
        r.params.put("api", "SYNO.NoteStation." + apiName);
        r.params.put("method", method);
        r.params.put("version", Integer.toString(version));
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) r.nativeParams.put((String) kv[i], Store.GSON.toJsonTree(kv[i + 1]));
        return r;
    }

    private JsonElement run(Req r) {
        try {
            Object o = api.call(r);
            return o instanceof JsonElement ? (JsonElement) o : null;
        } catch (ApiError e) {
            throw new IllegalStateException("API error " + e.code);
        }
    }

    private JsonElement as(String account, String apiName, String method, int version, Object... kv) {
        return run(req(account, apiName, method, version, kv));
    }

    private static String id(JsonElement e) { return e.getAsJsonObject().get("object_id").getAsString(); }

    private static JsonObject obj(JsonElement e) { return e.getAsJsonObject(); }

    private static List<JsonObject> items(JsonElement e, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonObject().getAsJsonArray(key)) out.add(x.getAsJsonObject());
        return out;
    }

    // ================================================================ HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/webapi/")) {
                webapi(ex);
            } else if (path.equals("/webman/pingpong.cgi")) {
                ex.getRequestBody().readAllBytes();
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                synchronized (store) { o.addProperty("ezid", store.serverId); }
                send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/ns/sharing/")) {
                sharing(ex, path.substring("/ns/sharing/".length()));
            } else if (path.startsWith("/ns/dv/")) {
                viewVersionFile(ex, path.substring("/ns/dv/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Throwable t) {
            System.err.println("noteserver: " + t);
            try {
                send(ex, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8), null);
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    private void webapi(HttpExchange ex) throws IOException {
        Req r = parse(ex);
        JsonObject env;
        try {
            Object res = api.call(r);
            if (res instanceof Binary) {
                Binary b = (Binary) res;
                String type = b.type == null || !b.type.contains("/") ? "application/octet-stream" : b.type;
                send(ex, 200, type, b.data, "attachment; filename=\"" + b.name.replace("\"", "") + "\"");
                return;
            }
            env = Api.ok((JsonElement) res);
        } catch (ApiError e) {
            env = Api.fail(e.code);
        } catch (RuntimeException e) {
            e.printStackTrace();
            env = Api.fail(100);
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", "id=" + r.setCookie + "; path=/");
        sendJson(ex, env);
    }

    /** Public page of a shared object (needs sharing enabled with public access). */
    private void sharing(HttpExchange ex, String linkId) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        synchronized (store) {
            Obj o = null;
            for (Obj x : allObjects()) if (x.linkId.equals(linkId)) o = x;
            if (o == null || !o.acl.enabled || o.acl.pub == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            html.append(esc(o.title)).append("</title></head><body><h1>").append(esc(o.title)).append("</h1>\n");
            for (Note n : store.notes.values()) {
                boolean in = o instanceof Note ? n == o
                        : o instanceof Notebook ? o.id.equals(n.parent) && !n.recycle
                        : n.owner == o.owner && store.matches(((Smart) o).query, n);
                if (!in) continue;
                if (!(o instanceof Note)) html.append("<h2>").append(esc(n.title)).append("</h2>\n");
                html.append("<div class=\"note\">").append(n.encrypt ? "<p>(encrypted)</p>" : n.content).append("</div>\n");
            }
        }
        html.append("</body></html>");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** /ns/dv/<link_id>/<ver>/<file id>/<name>?_sid="S"[&token="T"]: an attachment of a note version. */
    private void viewVersionFile(HttpExchange ex, String rest) throws IOException {
        Req r = parse(ex);
        String[] p = rest.split("/");
        Binary b;
        try {
            if (p.length < 3) throw new ApiError(101);
            synchronized (store) {
                long uid = api.uid(r);
                Note n = null;
                for (Note x : store.notes.values()) if (x.linkId.equals(p[0])) n = x;
                if (n == null) throw new ApiError(1008);
                api.note(uid, n.id, false);
                if (n.encrypt) api.checkToken(uid, n, r.str("token"));
                Store.Att a = Api.findAtt(n, p[1], p[2]);
                if (a == null) throw new ApiError(1008);
                b = new Binary(a.data, a.type, a.name);
            }
        } catch (ApiError e) {
            sendJson(ex, Api.fail(e.code));
            return;
        }
        send(ex, 200, b.type, b.data, "inline; filename=\"" + b.name.replace("\"", "") + "\"");
    }

    private List<Obj> allObjects() {
        List<Obj> all = new ArrayList<>(store.notes.values());
        all.addAll(store.notebooks.values());
        all.addAll(store.smarts.values());
        return all;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String disposition) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) ex.getResponseHeaders().set("Content-Disposition", disposition);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---------------------------------------------------------------- request parsing

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        for (String[] p : Crypto.parseForm(ex.getRequestURI().getRawQuery())) r.params.put(p[0], p[1]);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(ct);
            if (m.find()) parseMultipart(body, m.group(2) != null ? m.group(2) : m.group(1), r);
        } else if (body.length > 0) {
            for (String[] p : Crypto.parseForm(new String(body, StandardCharsets.UTF_8))) r.params.put(p[0], p[1]);
        }
        String sid = r.str("_sid");
        if (sid != null) r.sids.add(sid);
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) for (String line : cookies) for (String c : line.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equalsIgnoreCase("id")) r.sids.add(c.substring(i + 1).trim());
        }
        return r;
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int h = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), sep = 4;
            if (h < 0 || h > end) { h = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sep = 2; }
            if (h >= 0 && h <= end) {
                String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, Math.min(h + sep, end), end);
                String name = null, filename = null, type = null;
                for (String line : headers.split("\r?\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        Matcher m = NAME.matcher(line.substring(line.indexOf(':') + 1));
                        if (m.find()) name = m.group(1);
                        m = FILENAME.matcher(line);
                        if (m.find()) filename = m.group(1).replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                if (name != null) {
                    if (filename != null || (type != null && !type.toLowerCase(Locale.ROOT).startsWith("text/plain"))) {
                        Part p = new Part();
                        p.filename = filename;
                        p.type = type;
                        p.data = data;
                        r.files.put(name, p);
                    } else {
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ================================================================ command line

    /**
     * {@code --port N --account NAME --password PW [--otp-secret BASE32] [--users FILE]
     * [--server-id ID] [--allow-plain-login] [--https]}; FILE holds lines {@code account:password[:otpsecret]}.
     */
    public static void main(String[] args) throws IOException {
        int port = 5000;
        String account = null, password = null, otp = null, users = null, serverId = null;
        boolean plain = false, https = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--account": account = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--otp-secret": otp = args[++i]; break;
                case "--users": users = args[++i]; break;
                case "--server-id": serverId = args[++i]; break;
                case "--allow-plain-login": plain = true; break;
                case "--https": https = true; break;
                default:
                    System.err.println("usage: NoteServer --port N --account NAME --password PW [--otp-secret BASE32]"
                            + " [--users FILE] [--server-id ID] [--allow-plain-login] [--https]");
                    System.exit(2);
            }
        }
        NoteServer s = https ? startHttps(port) : start(port, serverId);
        if (https && serverId != null) s.setServerId(serverId);
        s.setRequireEncryption(!plain);
        if (account != null) s.addUser(account, password == null ? "" : password, otp);
        if (users != null) for (String line : Files.readAllLines(Paths.get(users), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(":", 3);
            s.addUser(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : null);
        }
        System.out.println("note stand-in server listening on " + s.baseUrl());
    }
}
