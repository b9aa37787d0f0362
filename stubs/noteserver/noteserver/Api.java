// Stand-in of the NAS note server, for tests and local runs only (not the real product).
// Web API dispatch: parameter decoding, the API catalogue and every API/method the client uses.
package noteserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import noteserver.Store.Att;
import noteserver.Store.Group;
import noteserver.Store.Note;
import noteserver.Store.Notebook;
import noteserver.Store.Obj;
import noteserver.Store.Shortcut;
import noteserver.Store.Smart;
import noteserver.Store.Task;
import noteserver.Store.Todo;
import noteserver.Store.Token;
import noteserver.Store.User;
import noteserver.Store.Version;

final class Api {
    /** An API error answered as {"success":false,"error":{"code":N}}. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code) { super("error " + code, null, false, false); this.code = code; }
    }

    /** A binary answer (download). */
    static final class Binary {
        final byte[] data; final String type, name;
        Binary(byte[] data, String type, String name) { this.data = data; this.type = type; this.name = name; }
    }

    static final class Part { String filename, type; byte[] data; }

    /** One request: raw parameter values (lenient JSON decoding on access), file parts and session ids. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, JsonElement> nativeParams = new LinkedHashMap<>(); // compound sub-requests
        final Map<String, Part> files = new LinkedHashMap<>();
        final Set<String> encrypted = new HashSet<>();
        List<String> sids = new ArrayList<>();
        Long asUid; // programmatic calls made as a given user
        String setCookie;
        private static final Pattern NUM = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

        boolean has(String k) { return params.containsKey(k) || nativeParams.containsKey(k); }
        String raw(String k) { return params.get(k); }

        JsonElement json(String k) {
            JsonElement e = nativeParams.get(k);
            return e != null ? e : lenient(params.get(k));
        }

        static JsonElement lenient(String v) {
            if (v == null) return null;
            String t = v.trim();
            if (!t.isEmpty()) {
                char c = t.charAt(0);
                if (c == '"' || c == '{' || c == '[' || t.equals("true") || t.equals("false") || t.equals("null")
                        || NUM.matcher(t).matches()) {
                    try { return JsonParser.parseString(t); } catch (RuntimeException ignored) { }
                }
            }
            return new JsonPrimitive(v);
        }

        String str(String k) { return Store.str(json(k)); }

        String need(String k) throws ApiError {
            String s = str(k);
            if (s == null) throw new ApiError(114);
            return s;
        }

        boolean bool(String k, boolean def) {
            JsonElement e = json(k);
            if (e == null || !e.isJsonPrimitive()) return def;
            String s = e.getAsString().trim();
            return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
        }

        Long lng(String k) {
            JsonElement e = json(k);
            try { return e == null || !e.isJsonPrimitive() ? null : (long) Double.parseDouble(e.getAsString().trim()); }
            catch (NumberFormatException x) { return null; }
        }

        double dbl(String k, double def) {
            JsonElement e = json(k);
            try { return e == null || !e.isJsonPrimitive() ? def : Double.parseDouble(e.getAsString().trim()); }
            catch (NumberFormatException x) { return def; }
        }

        /** A JSON object parameter (unwrapping {"nameValuePairs":{...}}); empty object when absent. */
        JsonObject obj(String k) {
            JsonElement e = json(k);
            if (e != null && e.isJsonPrimitive()) e = lenient(e.getAsString());
            if (e == null || !e.isJsonObject()) return new JsonObject();
            JsonObject o = e.getAsJsonObject();
            return o.has("nameValuePairs") && o.get("nameValuePairs").isJsonObject() ? o.getAsJsonObject("nameValuePairs") : o;
        }

        List<String> list(String k) {
            JsonElement e = json(k);
            if (e != null && e.isJsonPrimitive() && e.getAsString().trim().startsWith("[")) e = lenient(e.getAsString());
            return Store.strings(e);
        }
    }

    // ---------------------------------------------------------------- catalogue (§3)

    static final Map<String, Object[]> CATALOG = new LinkedHashMap<>();
    private static void api(String name, String path, int min, int max) { CATALOG.put(name, new Object[]{path, min, max}); }
    static {
        // Only these APIs exist in this stub, so query.cgi lists no others and any other API name
        // fails with 102; the real server offers many more.
        api("SYNO.API.Info", "query.cgi", 1, 1);
        api("SYNO.API.Auth", "auth.cgi", 1, 6);
        api("SYNO.API.Encryption", "entry.cgi", 1, 1);
        api("SYNO.Entry.Request", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Info", "entry.cgi", 1, 3);
        api("SYNO.NoteStation.Setting", "entry.cgi", 1, 2);
        api("SYNO.NoteStation.Notebook", "entry.cgi", 1, 2);
        api("SYNO.NoteStation.Note", "entry.cgi", 1, 4);
        api("SYNO.NoteStation.Note.Ghost", "entry.cgi", 2, 2);
        api("SYNO.NoteStation.Note.Encrypt", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Note.Polling", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Note.Version", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Tag", "entry.cgi", 1, 2);
        api("SYNO.NoteStation.Shortcut", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Smart", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Todo", "entry.cgi", 1, 2);
        api("SYNO.NoteStation.Permission", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Permission.Public", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Permission.User", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Permission.Group", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Shard.Link", "entry.cgi", 1, 1);
        api("SYNO.NoteStation.Share.Priv", "entry.cgi", 1, 2);
    }

    final Store store;
    final Crypto crypto;
    final NoteServer server;
    /**
     * By default an account, passwd, otp_code, password, old_password or new_password value sent
     * in plain text is refused, whereas the real server also accepts a plain-text login.
     */
    volatile boolean requireEncryption = true;

    Api(Store store, Crypto crypto, NoteServer server) { this.store = store; this.crypto = crypto; this.server = server; }

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject fail(int code) {
        JsonObject o = new JsonObject(), e = new JsonObject();
        o.addProperty("success", false);
        e.addProperty("code", code);
        o.add("error", e);
        return o;
    }

    /** Runs one request; returns a JsonElement (data) or a Binary. */
    Object call(Req r) throws ApiError {
        String api = Store.str(r.json("api")), method = Store.str(r.json("method"));
        if (api == null || method == null) throw new ApiError(101);
        Object[] def = CATALOG.get(api);
        if (def == null) throw new ApiError(102);
        Long v = r.lng("version");
        if (v == null || v < (int) def[1] || v > (int) def[2]) throw new ApiError(104);
        if (r.has(Crypto.CIPHER_KEY)) decrypt(r, api.equals("SYNO.API.Auth") ? 400 : 114);
        synchronized (store) {
            return route(api, method, v.intValue(), r);
        }
    }

    private void decrypt(Req r, int errorCode) throws ApiError {
        try {
            List<String[]> pairs = crypto.decryptParams(Store.str(r.json(Crypto.CIPHER_KEY)));
            Long ts = null;
            for (String[] p : pairs) if (p[0].equals(Crypto.CIPHER_TOKEN)) ts = Long.parseLong(p[1].trim());
            if (ts == null || Math.abs(ts - Store.now()) > 300) throw new ApiError(errorCode);
            for (String[] p : pairs) {
                if (p[0].equals(Crypto.CIPHER_TOKEN)) continue;
                r.params.put(p[0], p[1]);
                r.nativeParams.remove(p[0]);
                r.encrypted.add(p[0]);
            }
        } catch (GeneralSecurityException | NumberFormatException e) {
            throw new ApiError(errorCode);
        }
    }

    private String secret(Req r, String k, int errorCode) throws ApiError {
        if (r.has(k) && requireEncryption && !r.encrypted.contains(k)) throw new ApiError(errorCode);
        return k.equals("account") || k.equals("passwd") || k.equals("otp_code") ? r.raw(k) : r.str(k);
    }

    long uid(Req r) throws ApiError {
        if (r.asUid != null) return r.asUid;
        for (String sid : r.sids) {
            Long u = store.sessions.get(sid);
            if (u != null && store.users.containsKey(u)) return u;
        }
        throw new ApiError(119);
    }

    private Object route(String api, String m, int v, Req r) throws ApiError {
        switch (api) {
            case "SYNO.API.Info": if (m.equals("query")) return apiInfo(r); break;
            case "SYNO.API.Auth":
                if (m.equals("login")) return login(r);
                if (m.equals("logout")) { for (String s : r.sids) store.sessions.remove(s); return null; }
                break;
            case "SYNO.API.Encryption":
                if (m.equals("getinfo")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("cipherkey", Crypto.CIPHER_KEY);
                    o.addProperty("ciphertoken", Crypto.CIPHER_TOKEN);
                    o.addProperty("public_key", crypto.publicKeyB64());
                    o.addProperty("server_time", Store.now());
                    return o;
                }
                break;
            case "SYNO.Entry.Request": if (m.equals("request")) return compound(r); break;
            default:
                Object res = noteStation(api, m, v, r, uid(r));
                if (res != NO_METHOD) return res;
        }
        throw new ApiError(103);
    }

    private static final Object NO_METHOD = new Object();

    private Object noteStation(String api, String m, int v, Req r, long uid) throws ApiError {
        switch (api + "/" + m) {
            case "SYNO.NoteStation.Info/get": return info(uid);
            case "SYNO.NoteStation.Setting/init": store.defaultNotebook(uid); return null;
            case "SYNO.NoteStation.Setting/get": {
                JsonObject o = new JsonObject();
                o.addProperty("search_attachment", store.searchAttachment);
                return o;
            }
            case "SYNO.NoteStation.Notebook/list": return notebookList(r, uid);
            case "SYNO.NoteStation.Notebook/get": return store.notebookJson(notebook(uid, r.need("object_id"), false), uid);
            case "SYNO.NoteStation.Notebook/create": {
                Notebook nb = store.newNotebook(uid, r.need("title"), orZero(r.lng("ctime")));
                return store.notebookJson(nb, uid);
            }
            case "SYNO.NoteStation.Notebook/set": return notebookSet(r, uid);
            case "SYNO.NoteStation.Notebook/delete": return notebookDelete(r, uid);
            case "SYNO.NoteStation.Note/list": return noteList(r, uid);
            case "SYNO.NoteStation.Note/get": return noteGet(r, uid);
            case "SYNO.NoteStation.Note/create": return r.has("clipper_url") ? clip(r, uid) : noteCreate(r, uid);
            case "SYNO.NoteStation.Note.Ghost/create": return clip(r, uid);
            case "SYNO.NoteStation.Note/set": {
                Note n = noteSet(r, uid);
                if (v < 2) return store.noteJson(n, uid, true, null);
                JsonObject o = new JsonObject();
                JsonArray a = new JsonArray();
                a.add(store.noteJson(n, uid, true, null));
                o.add("data", a);
                o.add("errors", new JsonArray());
                return o;
            }
            case "SYNO.NoteStation.Note/delete": return noteDelete(r, uid);
            case "SYNO.NoteStation.Note/restore": return noteRestore(r, uid);
            case "SYNO.NoteStation.Note/copy": return store.noteJson(noteCopy(r, uid, false), uid, true, null);
            case "SYNO.NoteStation.Note/download": return download(r, uid);
            case "SYNO.NoteStation.Note/get_attachment_text": return attachmentText(r, uid);
            case "SYNO.NoteStation.Note.Encrypt/create": return tokenCreate(r, uid);
            case "SYNO.NoteStation.Note.Encrypt/check":
                checkToken(uid, note(uid, r.need("object_id"), false), r.str("token"));
                return null;
            case "SYNO.NoteStation.Note.Encrypt/delete": {
                Token t = store.tokens.get(r.need("token"));
                if (t != null && t.uid == uid) store.tokens.remove(r.str("token"));
                return null;
            }
            case "SYNO.NoteStation.Note.Polling/set": return pollingStart(r, uid, "set");
            case "SYNO.NoteStation.Note.Polling/copy": return pollingStart(r, uid, "copy");
            case "SYNO.NoteStation.Note.Polling/set_status": return pollingStatus(r, uid, "set");
            case "SYNO.NoteStation.Note.Polling/copy_status": return pollingStatus(r, uid, "copy");
            case "SYNO.NoteStation.Note.Polling/set_stop":
            case "SYNO.NoteStation.Note.Polling/copy_stop": store.tasks.remove(r.need("task_id")); return null;
            case "SYNO.NoteStation.Note.Version/list": return versionList(r, uid);
            case "SYNO.NoteStation.Note.Version/get": return noteGet(r, uid);
            case "SYNO.NoteStation.Note.Version/restore": return versionRestore(r, uid);
            case "SYNO.NoteStation.Tag/list": return tagList(r, uid);
            case "SYNO.NoteStation.Tag/set": return tagChange(r, uid, r.need("title"));
            case "SYNO.NoteStation.Tag/delete": return tagChange(r, uid, null);
            case "SYNO.NoteStation.Shortcut/list": return shortcutList(uid);
            case "SYNO.NoteStation.Shortcut/set": return shortcutSet(r, uid);
            case "SYNO.NoteStation.Shortcut/delete": return shortcutDelete(r, uid);
            case "SYNO.NoteStation.Smart/list": {
                JsonArray a = new JsonArray();
                for (Smart s : store.smarts.values()) if (store.perm(uid, s) != null) a.add(store.smartJson(s, uid));
                return Store.list("smarts", a);
            }
            case "SYNO.NoteStation.Smart/get": return store.smartJson(smart(uid, r.need("object_id"), false), uid);
            case "SYNO.NoteStation.Smart/create": {
                Smart s = new Smart();
                s.id = store.nextId("S");
                s.owner = uid;
                s.title = r.need("title");
                s.query = r.obj("query");
                s.ctime = Store.now();
                s.linkId = Crypto.randomHex(8);
                store.touch(s);
                store.smarts.put(s.id, s);
                return store.smartJson(s, uid);
            }
            case "SYNO.NoteStation.Smart/set": {
                Smart s = smart(uid, r.need("object_id"), true);
                if (r.has("title")) s.title = r.need("title");
                if (r.has("query")) s.query = r.obj("query");
                store.touch(s);
                return store.smartJson(s, uid);
            }
            case "SYNO.NoteStation.Smart/delete": {
                Smart s = smart(uid, r.need("object_id"), true);
                store.smarts.remove(s.id);
                store.shortcuts.removeIf(x -> s.id.equals(x.target));
                return null;
            }
            case "SYNO.NoteStation.Todo/list": return todoList(r, v, uid);
            case "SYNO.NoteStation.Todo/get": return store.todoJson(todo(uid, r.need("object_id")));
            case "SYNO.NoteStation.Todo/create": return todoCreate(r, uid);
            case "SYNO.NoteStation.Todo/set": return todoSet(r, uid);
            case "SYNO.NoteStation.Todo/delete": return todoDelete(r, uid);
            case "SYNO.NoteStation.Permission/set": {
                Obj o = owned(uid, r.need("object_id"));
                o.acl.enabled = r.bool("enabled", true);
                aclChanged(o, uid);
                return null;
            }
            case "SYNO.NoteStation.Permission.Public/set":
            case "SYNO.NoteStation.Permission.Public/delete": {
                Obj o = owned(uid, r.need("object_id"));
                o.acl.pub = m.equals("set") ? perm(r) : null;
                aclChanged(o, uid);
                return null;
            }
            case "SYNO.NoteStation.Permission.User/set":
            case "SYNO.NoteStation.Permission.User/delete": return userPerm(r, uid, m.equals("set"));
            case "SYNO.NoteStation.Permission.Group/set":
            case "SYNO.NoteStation.Permission.Group/delete": {
                Obj o = owned(uid, r.need("object_id"));
                Group g = store.groups.get(r.need("groupname"));
                if (g == null) throw new ApiError(1008);
                if (m.equals("set")) o.acl.groups.put(g.gid, perm(r)); else o.acl.groups.remove(g.gid);
                aclChanged(o, uid);
                return null;
            }
            case "SYNO.NoteStation.Shard.Link/get": {
                Obj o = visible(uid, r.need("object_id"));
                JsonObject d = new JsonObject();
                d.addProperty("url", server.baseUrl() + "/ns/sharing/" + o.linkId);
                return d;
            }
            case "SYNO.NoteStation.Share.Priv/list": return sharePriv(r, v, uid);
            default: return NO_METHOD;
        }
    }

    private static long orZero(Long l) { return l == null ? 0 : l; }

    // ---------------------------------------------------------------- info, auth, compound

    private JsonObject apiInfo(Req r) {
        String q = r.str("query");
        Set<String> want = new HashSet<>();
        if (q != null) for (String s : q.split(",")) want.add(s.trim());
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object[]> e : CATALOG.entrySet()) {
            if (q != null && !want.contains("all") && !want.contains(e.getKey())) continue;
            JsonObject a = new JsonObject();
            a.addProperty("path", (String) e.getValue()[0]);
            a.addProperty("minVersion", (int) e.getValue()[1]);
            a.addProperty("maxVersion", (int) e.getValue()[2]);
            o.add(e.getKey(), a);
        }
        return o;
    }

    /**
     * Only the account, the password and the second-step code are checked. The session name
     * parameter that the real login takes is ignored, and is_portal_port is always false.
     */
    private JsonObject login(Req r) throws ApiError {
        String account = secret(r, "account", 400), pw = secret(r, "passwd", 400);
        User u = account == null ? null : store.userByName(account);
        if (u == null || !u.password.equals(pw)) throw new ApiError(400);
        if (u.otp != null) {
            String did = r.raw("device_id");
            boolean trusted = did != null && Long.valueOf(u.uid).equals(store.devices.get(did));
            if (!trusted) {
                String code = secret(r, "otp_code", 400);
                if (code == null || code.isEmpty()) throw new ApiError(403);
                if (!Crypto.checkTotp(u.otp, code)) throw new ApiError(404);
            }
        }
        String sid = Crypto.randomHex(16);
        store.sessions.put(sid, u.uid);
        r.setCookie = sid;
        JsonObject o = new JsonObject();
        o.addProperty("sid", sid);
        o.addProperty("is_portal_port", false);
        if ("yes".equalsIgnoreCase(r.raw("enable_device_token"))) {
            String did = Crypto.randomHex(16);
            store.devices.put(did, u.uid);
            o.addProperty("did", did);
        }
        return o;
    }

    private JsonObject compound(Req r) throws ApiError {
        JsonElement c = r.json("compound");
        if (c != null && c.isJsonPrimitive()) c = Req.lenient(c.getAsString());
        if (c == null || !c.isJsonArray()) throw new ApiError(114);
        // Entries always run one after another in array order. A mode parameter, which the real
        // request API reads to run them in sequence or in parallel, is ignored.
        boolean stop = r.bool("stop_when_error", false), hasFail = false;
        JsonArray results = new JsonArray();
        for (JsonElement el : c.getAsJsonArray()) {
            JsonObject res;
            Req sub = new Req();
            sub.sids = r.sids;
            sub.asUid = r.asUid;
            if (el.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                    JsonElement val = e.getValue();
                    if (val.isJsonPrimitive()) sub.params.put(e.getKey(), val.getAsString());
                    sub.nativeParams.put(e.getKey(), val);
                }
            }
            try {
                Object data = call(sub);
                res = data instanceof Binary ? fail(101) : ok(data == null ? null : (JsonElement) data);
            } catch (ApiError e) {
                res = fail(e.code);
            }
            boolean failed = !res.get("success").getAsBoolean();
            hasFail |= failed;
            for (String k : new String[]{"api", "method", "version"}) if (sub.json(k) != null) res.add(k, sub.json(k));
            results.add(res);
            if (failed && stop) break;
        }
        JsonObject o = new JsonObject();
        o.addProperty("has_fail", hasFail);
        o.add("result", results);
        return o;
    }

    /**
     * Apart from hash, uid, username and is_admin, the answer is fixed: version 2.6 with this
     * stub's build, and sharing and precise search always on. The real server reports its own
     * values.
     */
    private JsonObject info(long uid) {
        JsonObject o = new JsonObject(), ver = new JsonObject();
        o.addProperty("allow_share", true);
        o.addProperty("search_precisely", true);
        o.addProperty("hash", store.hash);
        o.addProperty("uid", uid);
        o.addProperty("username", store.userName(uid));
        ver.addProperty("major", "2");
        ver.addProperty("minor", "6");
        ver.addProperty("build", Store.BUILD);
        o.add("version", ver);
        o.addProperty("is_admin", store.users.get(uid).admin);
        return o;
    }

    // ---------------------------------------------------------------- object access helpers

    /** A notebook visible to uid (1048 otherwise); write = owner or rw, ownerOnly for admin changes. */
    Notebook notebook(long uid, String id, boolean write) throws ApiError {
        Notebook nb = id == null ? null : store.notebooks.get(id);
        String p = nb == null ? null : store.perm(uid, nb);
        if (p == null) throw new ApiError(1048);
        if (write && p.equals("ro")) throw new ApiError(1023);
        return nb;
    }

    Note note(long uid, String id, boolean write) throws ApiError {
        Note n = id == null ? null : store.notes.get(id);
        String p = n == null ? null : store.notePerm(uid, n);
        if (p == null) throw new ApiError(1008);
        if (write && p.equals("ro")) throw new ApiError(1023);
        return n;
    }

    private Smart smart(long uid, String id, boolean ownerOnly) throws ApiError {
        Smart s = store.smarts.get(id);
        String p = s == null ? null : store.perm(uid, s);
        if (p == null) throw new ApiError(1008);
        if (ownerOnly && !p.equals("owner")) throw new ApiError(1023);
        return s;
    }

    private Obj visible(long uid, String id) throws ApiError {
        Obj o = store.object(id);
        String p = o == null ? null : o instanceof Note ? store.notePerm(uid, (Note) o) : store.perm(uid, o);
        if (p == null) throw new ApiError(1008);
        return o;
    }

    private Obj owned(long uid, String id) throws ApiError {
        Obj o = visible(uid, id);
        if (o.owner != uid) throw new ApiError(1023);
        return o;
    }

    private void aclChanged(Obj o, long uid) {
        if (o instanceof Note) store.touch((Note) o, uid, "", false, null);
        else store.touch(o);
    }

    private static String perm(Req r) throws ApiError {
        String p = r.str("perm");
        if (p == null) p = "ro";
        if (!p.equals("ro") && !p.equals("rw")) throw new ApiError(114);
        return p;
    }

    private static String device(Req r) {
        String d = Store.str(r.obj("commit_msg").get("device"));
        return d == null ? "" : d;
    }

    // ---------------------------------------------------------------- notebooks

    private JsonObject notebookList(Req r, long uid) {
        JsonObject f = r.obj("filter");
        Boolean archive = f.has("archive") && f.get("archive").isJsonPrimitive() ? f.get("archive").getAsBoolean() : null;
        JsonArray a = new JsonArray();
        for (Notebook nb : store.notebooks.values())
            if (store.perm(uid, nb) != null && (archive == null || archive == nb.archive)) a.add(store.notebookJson(nb, uid));
        return Store.list("notebooks", a);
    }

    private JsonObject notebookSet(Req r, long uid) throws ApiError {
        Notebook nb = notebook(uid, r.need("object_id"), true);
        if (nb.owner != uid) throw new ApiError(1023);
        if (r.has("title")) nb.title = r.need("title");
        if (r.has("stack")) nb.stack = r.str("stack");
        if (r.has("archive")) nb.archive = r.bool("archive", false);
        store.touch(nb);
        return store.notebookJson(nb, uid);
    }

    private Object notebookDelete(Req r, long uid) throws ApiError {
        Notebook nb = notebook(uid, r.need("object_id"), true);
        if (nb.owner != uid) throw new ApiError(1023);
        if (nb.preset) throw new ApiError(1037);
        for (Note n : store.notes.values()) {
            if (!nb.id.equals(n.parent) || n.recycle) continue;
            n.recycle = true;
            n.oldParent = nb.id;
            store.touch(n, uid, "", false, null);
        }
        store.notebooks.remove(nb.id);
        store.shortcuts.removeIf(s -> nb.id.equals(s.target));
        return null;
    }

    // ---------------------------------------------------------------- notes

    private JsonObject noteList(Req r, long uid) {
        JsonObject f = r.obj("filter");
        Long notOwner = f.has("not_owner") && f.get("not_owner").isJsonPrimitive() ? f.get("not_owner").getAsLong() : null;
        boolean smart = "smart".equals(r.str("perm_from"));
        String smartId = r.str("smart_id");
        JsonArray a = new JsonArray();
        for (Note n : store.notes.values()) {
            if (notOwner != null && n.owner == notOwner) continue;
            String p = smart ? store.smartPerm(uid, n, smartId) : store.directPerm(uid, n);
            if (p != null) a.add(store.noteJson(n, uid, false, p));
        }
        return Store.list("notes", a);
    }

    private JsonObject noteGet(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), false);
        String p = store.notePerm(uid, n);
        String ver = r.str("ver");
        if (ver == null || ver.equals(n.ver)) return store.noteJson(n, uid, true, p);
        for (Version v : n.history) if (v.ver.equals(ver)) return store.noteJson(v.state, uid, true, p);
        throw new ApiError(1008);
    }

    private JsonObject noteCreate(Req r, long uid) throws ApiError {
        Notebook nb = r.str("parent_id") == null ? store.defaultNotebook(uid) : notebook(uid, r.str("parent_id"), true);
        Note n = store.newNote(nb.owner, nb.id, r.has("title") ? r.str("title") : "", orZero(r.lng("ctime")));
        n.encrypt = r.bool("encrypt", false);
        if (r.has("content")) n.content = orEmpty(r.str("content"));
        if (r.has("tag")) n.tags = new ArrayList<>(new LinkedHashSet<>(r.list("tag")));
        n.brief = r.has("brief") ? orEmpty(r.str("brief")) : Store.makeBrief(n);
        store.touch(n, uid, device(r), true, null);
        return store.noteJson(n, uid, true, null);
    }

    /** Web clipper: the note stores a link to the page (the page is not fetched). */
    private JsonObject clip(Req r, long uid) throws ApiError {
        String url = r.need("clipper_url");
        Notebook nb = r.str("parent_id") == null ? store.defaultNotebook(uid) : notebook(uid, r.str("parent_id"), true);
        String title = r.str("title");
        Note n = store.newNote(nb.owner, nb.id, title == null || title.isEmpty() ? url : title, 0);
        String esc = url.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        n.content = "<div><a href=\"" + esc + "\">" + esc + "</a></div>";
        n.sourceUrl = url;
        n.tags = new ArrayList<>(new LinkedHashSet<>(r.list("tag")));
        n.brief = Store.makeBrief(n);
        store.touch(n, uid, device(r), true, null);
        JsonObject o = new JsonObject();
        o.addProperty("object_id", n.id);
        return o;
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    /** Note set (v1, v2 and the polling variant): validates everything first, then applies. */
    Note noteSet(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), true);
        String ver = r.str("ver");
        if (ver != null && !ver.equals(n.ver)) throw new ApiError(1000);
        Notebook target = null;
        String pid = r.str("parent_id");
        if (pid != null && !pid.equals(n.parent)) {
            target = notebook(uid, pid, true);
            if (target.owner != n.owner) throw new ApiError(1023);
        }
        List<JsonObject> atts = new ArrayList<>();
        JsonElement al = r.json("attachment");
        if (al != null && al.isJsonPrimitive()) al = Req.lenient(al.getAsString());
        if (al != null && al.isJsonArray()) {
            for (JsonElement e : al.getAsJsonArray()) {
                if (!e.isJsonObject()) throw new ApiError(114);
                JsonObject a = e.getAsJsonObject();
                String action = Store.str(a.get("action"));
                if (("create".equals(action) || "modify".equals(action)) && !r.files.containsKey(Store.str(a.get("name"))))
                    throw new ApiError(114);
                atts.add(a);
            }
        }
        if (target != null) n.parent = n.oldParent = target.id;
        if (r.has("title")) n.title = orEmpty(r.str("title"));
        if (r.has("content")) n.content = orEmpty(r.str("content"));
        if (r.has("encrypt")) n.encrypt = r.bool("encrypt", n.encrypt);
        if (r.has("ctime") && r.lng("ctime") != null) n.ctime = r.lng("ctime");
        if (r.has("latitude")) n.lat = r.dbl("latitude", 0);
        if (r.has("longitude")) n.lon = r.dbl("longitude", 0);
        if (r.has("location")) n.location = orEmpty(r.str("location"));
        if (r.has("source_url")) n.sourceUrl = orEmpty(r.str("source_url"));
        if (r.has("tag")) n.tags = new ArrayList<>(new LinkedHashSet<>(r.list("tag")));
        if (r.has("brief")) n.brief = orEmpty(r.str("brief"));
        else if (r.has("content") || r.has("encrypt")) n.brief = Store.makeBrief(n);
        for (JsonObject a : atts) applyAttachment(n, a, r);
        store.updateThumb(n);
        store.touch(n, uid, device(r), true, r.lng("mtime"));
        return n;
    }

    private void applyAttachment(Note n, JsonObject a, Req r) {
        String action = Store.str(a.get("action")), name = Store.str(a.get("name")), fileId = Store.str(a.get("file_id"));
        if ("delete".equals(action)) {
            n.atts.remove(fileId != null ? fileId : name);
            return;
        }
        Part p = r.files.get(name);
        Att old = fileId == null ? null : n.atts.get(fileId);
        Att at = store.newAtt(old != null ? old.id : null, p.filename != null ? p.filename : name, p.type, p.data);
        if (old != null) at.ctime = old.ctime;
        at.ref = Store.str(a.get("ref"));
        at.extra = Store.str(a.get("extra"));
        at.convert = a.has("convert") && a.get("convert").isJsonPrimitive() && a.get("convert").getAsBoolean();
        n.atts.put(at.id, at); // replacing keeps the insertion position
    }

    private Object noteDelete(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), true);
        if (n.owner != uid) throw new ApiError(1023);
        if (r.bool("recycle", true)) {
            if (!n.recycle) {
                n.recycle = true;
                n.oldParent = n.parent;
                store.touch(n, uid, "", false, null);
            }
        } else {
            store.notes.remove(n.id);
            store.shortcuts.removeIf(s -> n.id.equals(s.target));
            store.tokens.values().removeIf(t -> n.id.equals(t.noteId));
        }
        return null;
    }

    private Object noteRestore(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), true);
        if (n.owner != uid) throw new ApiError(1023);
        if (n.recycle) {
            Notebook nb = store.notebooks.get(n.oldParent);
            n.parent = n.oldParent = nb != null ? nb.id : store.defaultNotebook(uid).id;
            n.recycle = false;
            store.touch(n, uid, "", false, null);
        }
        return null;
    }

    /** Note copy (also from a historical ver); the polling variant may re-encrypt with old/new passwords. */
    Note noteCopy(Req r, long uid, boolean polling) throws ApiError {
        Note src = note(uid, r.need("object_id"), false), base = src;
        String ver = r.str("ver");
        if (ver != null && !ver.equals(src.ver)) {
            base = null;
            for (Version v : src.history) if (v.ver.equals(ver)) base = v.state;
            if (base == null) throw new ApiError(1008);
        }
        Notebook nb = notebook(uid, r.need("parent_id"), true);
        boolean encrypt = r.has("encrypt") ? r.bool("encrypt", false) : base.encrypt;
        String content = base.content;
        if (polling) {
            String oldPw = secret(r, "old_password", 114), newPw = secret(r, "new_password", 114);
            String plain = base.content;
            if (base.encrypt && oldPw != null) {
                plain = Crypto.noteDecrypt(base.content, oldPw);
                if (plain == null) throw new ApiError(1046);
            }
            if (!r.has("content") && (base.encrypt != encrypt || newPw != null)) {
                if (base.encrypt && oldPw == null) throw new ApiError(114);
                if (encrypt && newPw == null) throw new ApiError(114);
                content = encrypt ? Crypto.noteEncrypt(plain, newPw) : plain;
            }
        }
        if (r.has("content")) content = orEmpty(r.str("content"));
        Note c = store.newNote(nb.owner, nb.id, r.has("title") ? orEmpty(r.str("title")) : base.title, 0);
        c.encrypt = encrypt;
        c.content = content;
        c.tags = new ArrayList<>(base.tags);
        c.lat = base.lat;
        c.lon = base.lon;
        c.location = base.location;
        c.sourceUrl = base.sourceUrl;
        for (Att a : base.atts.values()) {
            Att ca = store.copyAtt(a);
            c.atts.put(ca.id, ca);
        }
        c.brief = Store.makeBrief(c);
        store.updateThumb(c);
        store.touch(c, uid, device(r), true, null);
        return c;
    }

    private Binary download(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), false);
        if (n.encrypt) checkToken(uid, n, r.str("token"));
        String fid = r.need("file_id");
        if (fid.equals("thumb")) {
            if (n.thumb == null) throw new ApiError(1008);
            return new Binary(n.thumb.data, n.thumb.type, n.thumb.name);
        }
        Att a = findAtt(n, null, fid);
        if (a == null) throw new ApiError(1008);
        return new Binary(a.data, a.type, a.name);
    }

    /** An attachment of the current note, else of a historical version (ver first when given). */
    static Att findAtt(Note n, String ver, String fid) {
        if (ver != null) for (Version v : n.history) if (v.ver.equals(ver) && v.state.atts.containsKey(fid)) return v.state.atts.get(fid);
        if (n.atts.containsKey(fid)) return n.atts.get(fid);
        for (int i = n.history.size() - 1; i >= 0; i--) {
            Att a = n.history.get(i).state.atts.get(fid);
            if (a != null) return a;
        }
        return null;
    }

    private JsonObject attachmentText(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), false);
        Att a = n.atts.get(r.need("file_id"));
        if (a == null) throw new ApiError(1008);
        boolean text = a.type.startsWith("text/plain") || a.name.toLowerCase().endsWith(".txt");
        JsonObject o = new JsonObject();
        boolean ready = store.searchAttachment && !n.encrypt && text;
        o.addProperty("status", ready ? "ready" : "disable");
        o.addProperty("text", ready ? new String(a.data, StandardCharsets.UTF_8) : "");
        return o;
    }

    // ---------------------------------------------------------------- tokens and polling

    void checkToken(long uid, Note n, String token) throws ApiError {
        Token t = token == null ? null : store.tokens.get(token);
        if (t == null || t.uid != uid || !t.noteId.equals(n.id)) throw new ApiError(1046);
        if (t.expires < Store.now()) {
            store.tokens.remove(token);
            throw new ApiError(1046);
        }
    }

    private JsonObject tokenCreate(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), false);
        String pw = secret(r, "password", 114);
        if (pw == null) throw new ApiError(114);
        if (n.encrypt && n.content != null && !n.content.isEmpty() && Crypto.noteDecrypt(n.content, pw) == null)
            throw new ApiError(1046);
        Long d = r.lng("duration");
        Token t = new Token();
        t.uid = uid;
        t.noteId = n.id;
        t.expires = Store.now() + (d == null || d <= 0 ? 600 : d);
        String id = Crypto.randomHex(16);
        store.tokens.put(id, t);
        JsonObject o = new JsonObject();
        o.addProperty("token", id);
        return o;
    }

    /** Polling jobs run synchronously; the outcome is kept for the status call. */
    private JsonObject pollingStart(Req r, long uid, String kind) throws ApiError {
        Task t = new Task();
        t.uid = uid;
        t.kind = kind;
        String id = r.need("object_id");
        try {
            Note n;
            if (kind.equals("set")) {
                Note cur = note(uid, id, true);
                if (cur.encrypt) checkToken(uid, cur, r.str("token"));
                n = noteSet(r, uid);
            } else {
                n = noteCopy(r, uid, true);
            }
            t.note = store.noteJson(n, uid, true, null);
        } catch (ApiError e) {
            t.code = e.code;
            Note cur = store.notes.get(id);
            t.note = cur != null && store.notePerm(uid, cur) != null ? store.noteJson(cur, uid, true, null) : new JsonObject();
        }
        String tid = Crypto.randomHex(8);
        store.tasks.put(tid, t);
        JsonObject o = new JsonObject();
        o.addProperty("task_id", tid);
        return o;
    }

    private JsonObject pollingStatus(Req r, long uid, String kind) throws ApiError {
        Task t = store.tasks.get(r.need("task_id"));
        if (t == null || t.uid != uid || !t.kind.equals(kind)) throw new ApiError(1008);
        if (kind.equals("copy") && t.code != 0) throw new ApiError(t.code); // the client's copy loop only ends on success or an error envelope
        JsonObject o = new JsonObject(), info = new JsonObject();
        o.addProperty("success", t.code == 0);
        if (t.code != 0) o.add("error", fail(t.code).get("error"));
        o.addProperty("finish", true);
        o.addProperty("auto_remove", true);
        info.addProperty("api", "SYNO.NoteStation.Note");
        info.addProperty("method", kind);
        info.addProperty("group", "note");
        info.addProperty("prefix", "");
        info.addProperty("version", 1);
        o.add("info", info);
        o.add("data", t.note);
        return o;
    }

    // ---------------------------------------------------------------- versions

    private JsonObject versionList(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), false);
        JsonObject f = r.obj("filter");
        boolean onlyListable = f.has("listable") && f.get("listable").isJsonPrimitive() && f.get("listable").getAsBoolean();
        JsonArray a = new JsonArray();
        for (int i = n.history.size() - 1; i >= 0; i--) {
            Version v = n.history.get(i);
            if (onlyListable && !v.listable) continue;
            JsonObject o = new JsonObject(), cm = new JsonObject();
            o.addProperty("author", v.author);
            cm.addProperty("device", v.device);
            cm.addProperty("listable", v.listable);
            o.add("commit_msg", cm);
            o.addProperty("id", v.id);
            JsonArray last = new JsonArray();
            if (v.prev != null) last.add(v.prev);
            o.add("last_version", last);
            o.addProperty("mtime", v.mtime);
            o.addProperty("version", v.ver);
            a.add(o);
        }
        JsonObject o = Store.list("versions", a);
        o.addProperty("count", a.size());
        return o;
    }

    private JsonObject versionRestore(Req r, long uid) throws ApiError {
        Note n = note(uid, r.need("object_id"), true);
        String ver = r.need("ver");
        Note s = null;
        for (Version v : n.history) if (v.ver.equals(ver)) s = v.state;
        if (s == null) throw new ApiError(1008);
        n.title = s.title; n.brief = s.brief; n.content = s.content; n.tags = new ArrayList<>(s.tags);
        n.encrypt = s.encrypt; n.atts = new LinkedHashMap<>(s.atts); n.thumb = s.thumb;
        n.lat = s.lat; n.lon = s.lon; n.location = s.location; n.sourceUrl = s.sourceUrl;
        String d = device(r);
        store.touch(n, uid, d.isEmpty() ? "restore" : d, true, null);
        return store.noteJson(n, uid, true, null);
    }

    // ---------------------------------------------------------------- tags

    private JsonObject tagList(Req r, long uid) {
        JsonArray a = new JsonArray();
        if ("smart".equals(r.str("perm_from"))) {
            JsonObject f = r.obj("filter");
            Long notOwner = f.has("not_owner") && f.get("not_owner").isJsonPrimitive() ? f.get("not_owner").getAsLong() : null;
            Map<Long, List<Note>> byOwner = new LinkedHashMap<>();
            for (Note n : store.notes.values())
                if ((notOwner == null || n.owner != notOwner) && store.smartPerm(uid, n, "*") != null)
                    byOwner.computeIfAbsent(n.owner, k -> new ArrayList<>()).add(n);
            for (Map.Entry<Long, List<Note>> e : byOwner.entrySet())
                for (Map.Entry<String, List<String>> t : Store.tagIndex(e.getValue()).entrySet())
                    a.add(store.tagJson(t.getKey(), e.getKey(), t.getValue()));
        } else {
            List<Note> own = new ArrayList<>();
            for (Note n : store.notes.values()) if (n.owner == uid) own.add(n);
            for (Map.Entry<String, List<String>> t : Store.tagIndex(own).entrySet())
                a.add(store.tagJson(t.getKey(), uid, t.getValue()));
        }
        return Store.list("tags", a);
    }

    /** Renames (newTitle != null) or deletes a tag, including its nested tags ("a" also covers "a/b"). */
    Object tagChange(Req r, long uid, String newTitle) throws ApiError {
        String tagId = r.need("tag_id");
        int at = tagId.lastIndexOf('@');
        String title = at > 0 ? tagId.substring(0, at) : tagId;
        if (at > 0 && !tagId.substring(at + 1).equals(Long.toString(uid))) throw new ApiError(1023);
        if (!renameTag(uid, title, newTitle)) throw new ApiError(1008);
        return null;
    }

    boolean renameTag(long uid, String title, String newTitle) {
        boolean found = false;
        for (Note n : store.notes.values()) {
            if (n.owner != uid) continue;
            List<String> out = new ArrayList<>();
            boolean changed = false;
            for (String t : n.tags) {
                boolean hit = t.equals(title) || t.startsWith(title + "/");
                changed |= hit;
                if (!hit) out.add(t);
                else if (newTitle != null) out.add(newTitle + t.substring(title.length()));
            }
            if (!changed) continue;
            found = true;
            n.tags = new ArrayList<>(new LinkedHashSet<>(out));
            store.touch(n, uid, "", true, null);
        }
        return found;
    }

    // ---------------------------------------------------------------- shortcuts

    private JsonObject shortcutList(long uid) {
        JsonArray a = new JsonArray();
        for (Iterator<Shortcut> it = store.shortcuts.iterator(); it.hasNext(); ) {
            Shortcut s = it.next();
            if (s.owner != uid) continue;
            String title;
            Obj o = store.object(s.target);
            if (s.category.equals("tag")) title = s.target.substring(0, Math.max(0, s.target.lastIndexOf('@')));
            else if (o != null) title = o.title;
            else { it.remove(); continue; }
            JsonObject j = new JsonObject();
            j.addProperty("id", s.target);
            j.addProperty("category", s.category);
            j.addProperty("title", title);
            JsonArray items = new JsonArray();
            items.add(s.target);
            j.add("items", items);
            j.add("owner", store.ownerJson(o != null ? o.owner : uid));
            j.add("acl", o != null ? store.aclJson(o.acl, o.owner, uid) : store.aclJson(new Store.Acl(), uid, uid));
            a.add(j);
        }
        return Store.list("shortcuts", a);
    }

    private String shortcutTarget(Req r, long uid, String[] category) throws ApiError {
        String id = r.str("object_id");
        if (id != null) {
            Obj o = visible(uid, id);
            category[0] = o instanceof Note ? "note" : o instanceof Notebook ? "notebook" : "smart";
            return id;
        }
        String tag = r.need("tag_id");
        category[0] = "tag";
        return tag;
    }

    private Object shortcutSet(Req r, long uid) throws ApiError {
        String[] cat = new String[1];
        String target = shortcutTarget(r, uid, cat);
        if (cat[0].equals("tag")) {
            int at = target.lastIndexOf('@');
            String title = at > 0 ? target.substring(0, at) : target;
            long owner = uid;
            try { if (at > 0) owner = Long.parseLong(target.substring(at + 1)); } catch (NumberFormatException e) { throw new ApiError(1008); }
            boolean exists = false;
            for (Note n : store.notes.values())
                exists |= n.owner == owner && n.tags.contains(title) && store.notePerm(uid, n) != null;
            if (!exists) throw new ApiError(1008);
            target = Store.tagId(title, owner);
        }
        for (Shortcut s : store.shortcuts) if (s.owner == uid && s.target.equals(target)) throw new ApiError(1038);
        Shortcut s = new Shortcut();
        s.owner = uid;
        s.category = cat[0];
        s.target = target;
        store.shortcuts.add(s);
        return null;
    }

    private Object shortcutDelete(Req r, long uid) throws ApiError {
        String target = r.str("object_id") != null ? r.str("object_id") : r.need("tag_id");
        String t2 = target.contains("@") ? target : Store.tagId(target, uid);
        if (!store.shortcuts.removeIf(s -> s.owner == uid && (s.target.equals(target) || s.target.equals(t2))))
            throw new ApiError(1008);
        return null;
    }

    // ---------------------------------------------------------------- todos

    private Todo todo(long uid, String id) throws ApiError {
        Todo t = store.todos.get(id);
        if (t == null || t.owner != uid) throw new ApiError(1008);
        return t;
    }

    private JsonObject todoList(Req r, int v, long uid) {
        String parent = v >= 2 ? Store.str(r.obj("filter").get("parent_id")) : null;
        JsonArray a = new JsonArray();
        for (Todo t : store.todos.values()) {
            if (t.owner != uid) continue;
            boolean include = parent == null ? t.parentId.isEmpty() : parent.equals("*") || parent.equals(t.parentId);
            if (include) a.add(store.todoJson(t));
        }
        return Store.list("todos", a);
    }

    private void applyTodo(Req r, Todo t) throws ApiError {
        if (r.has("title")) t.title = r.need("title");
        if (r.has("done")) t.done = r.bool("done", false);
        if (r.has("due_date") && r.lng("due_date") != null) t.due = r.lng("due_date");
        if (r.has("priority") && r.lng("priority") != null) t.priority = r.lng("priority").intValue();
        if (r.has("reminder_offset") && r.lng("reminder_offset") != null) t.reminder = r.lng("reminder_offset");
        if (r.has("note_id")) t.noteId = orEmpty(r.str("note_id"));
        if (r.has("comment")) t.comment = orEmpty(r.str("comment"));
        if (r.has("star")) t.star = r.bool("star", false);
        if (r.has("parent_id")) {
            String p = orEmpty(r.str("parent_id"));
            if (!p.isEmpty() && (p.equals(t.id) || todo(t.owner, p) == null)) throw new ApiError(1008);
            t.parentId = p;
        }
        t.mtime = Store.now();
    }

    private JsonObject todoCreate(Req r, long uid) throws ApiError {
        String title = r.need("title");
        if (title.isEmpty()) throw new ApiError(114);
        Todo t = new Todo();
        t.id = store.nextId("T");
        t.owner = uid;
        t.ctime = Store.now();
        applyTodo(r, t);
        store.todos.put(t.id, t);
        return store.todoJson(t);
    }

    private Object todoSet(Req r, long uid) throws ApiError {
        List<Todo> ts = new ArrayList<>();
        for (String id : r.list("object_id")) ts.add(todo(uid, id));
        if (ts.isEmpty()) throw new ApiError(114);
        for (Todo t : ts) applyTodo(r, t);
        return null;
    }

    private Object todoDelete(Req r, long uid) throws ApiError {
        List<String> ids = r.list("object_id");
        if (ids.isEmpty()) throw new ApiError(114);
        for (String id : ids) todo(uid, id);
        for (String id : ids) {
            store.todos.remove(id);
            store.todos.values().removeIf(t -> t.parentId.equals(id));
        }
        return null;
    }

    // ---------------------------------------------------------------- sharing

    private Object userPerm(Req r, long uid, boolean set) throws ApiError {
        Obj o = visible(uid, r.need("object_id"));
        User u = store.userByName(r.need("username"));
        if (u == null) throw new ApiError(1008);
        if (o.owner != uid && (set || u.uid != uid)) throw new ApiError(1023); // a joined user may only remove himself
        if (set) {
            if (u.uid != o.owner) o.acl.users.put(u.uid, perm(r));
        } else {
            o.acl.users.remove(u.uid);
        }
        aclChanged(o, uid);
        return null;
    }

    private JsonObject sharePriv(Req r, int v, long uid) {
        String q = orEmpty(r.str("query")).trim();
        JsonArray list = new JsonArray(), names = new JsonArray();
        for (User u : store.users.values()) {
            if (u.uid == uid || !Store.containsIc(u.name, q)) continue;
            // v1 names users in user_list only, v2 in the typed list only (clients read both).
            if (v < 2) {
                names.add(u.name);
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", "user");
            o.addProperty("name", u.name);
            list.add(o);
        }
        if (v >= 2) for (Group g : store.groups.values()) {
            if (!Store.containsIc(g.name, q)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("type", "group");
            o.addProperty("name", g.name);
            list.add(o);
        }
        JsonObject o = Store.list("list", list);
        o.add("user_list", names);
        return o;
    }
}
