// Stand-in of the NAS note server, for tests and local runs only (not the real product).
// In-memory data model: users, groups, sessions, notebooks, notes (with attachments and history),
// smart notebooks, todos, shortcuts, tokens and polling tasks, plus the JSON views of them.
// Every access goes through the Store monitor (callers synchronize on the Store instance).
package noteserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

final class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String BUILD = "0520";

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- model

    static final class User { long uid; String name, password, otp; boolean admin; }
    static final class Group { long gid; String name; final Set<Long> members = new LinkedHashSet<>(); }
    static final class Acl {
        boolean enabled;
        final Map<Long, String> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        String pub; // null = no public access, else "ro"/"rw"
        boolean shared() { return enabled && (!users.isEmpty() || !groups.isEmpty() || pub != null); }
    }
    abstract static class Obj { String id, linkId, title = "", ver; long owner, ctime, mtime; final Acl acl = new Acl(); }
    static final class Notebook extends Obj { boolean preset, archive; String stack; }
    static final class Smart extends Obj { JsonObject query = new JsonObject(); }
    static final class Att {
        String id, name, type, md5, ref, extra, source = "", origin;
        byte[] data; int width, height; long ctime, mtime; boolean convert, rotate;
    }
    static final class Note extends Obj {
        String parent, oldParent, brief = "", content = "", location = "", sourceUrl = "";
        List<String> tags = new ArrayList<>();
        boolean recycle, encrypt; double lat, lon;
        LinkedHashMap<String, Att> atts = new LinkedHashMap<>();
        Att thumb;
        final List<Version> history = new ArrayList<>();

        Note copyContent() { // copy of the versioned state (attachments are never mutated in place)
            Note c = new Note();
            c.id = id; c.linkId = linkId; c.owner = owner; c.ctime = ctime; c.mtime = mtime; c.ver = ver;
            c.title = title; c.parent = parent; c.oldParent = oldParent; c.brief = brief; c.content = content;
            c.location = location; c.sourceUrl = sourceUrl; c.tags = new ArrayList<>(tags);
            c.recycle = recycle; c.encrypt = encrypt; c.lat = lat; c.lon = lon;
            c.atts = new LinkedHashMap<>(atts); c.thumb = thumb;
            return c;
        }
    }
    static final class Version { int id; String ver, author, device, prev; long mtime; boolean listable; Note state; }
    static final class Todo {
        String id, title = "", noteId = "", comment = "", parentId = "";
        long owner, due = -1, reminder = -1, ctime, mtime; int priority = -1; boolean done, star;
    }
    static final class Shortcut { long owner; String category, target; }
    static final class Token { String noteId; long uid, expires; }
    static final class Task { long uid; String kind; int code; JsonObject note; }

    // ---------------------------------------------------------------- state

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>(), devices = new HashMap<>();
    final Map<String, Notebook> notebooks = new LinkedHashMap<>();
    final Map<String, Note> notes = new LinkedHashMap<>();
    final Map<String, Smart> smarts = new LinkedHashMap<>();
    final Map<String, Todo> todos = new LinkedHashMap<>();
    final List<Shortcut> shortcuts = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Task> tasks = new HashMap<>();
    String hash = Crypto.randomHex(16);
    String serverId = "notestandin";
    boolean searchAttachment = true;
    private long seq = 0, verSeq = 0, nextUid = 1026;

    Store() {
        Group g = new Group();
        g.gid = 100;
        g.name = "users";
        groups.put(g.name, g);
    }

    String nextId(String prefix) { return prefix + (++seq); }
    String newVer() { return Long.toString(++verSeq) + Crypto.randomHex(2); }

    User addUser(String account, String password, String otp) {
        if (userByName(account) != null) throw new IllegalArgumentException("user exists: " + account);
        User u = new User();
        u.uid = nextUid++;
        u.name = account;
        u.password = password;
        u.otp = otp == null || otp.isEmpty() ? null : otp;
        u.admin = users.isEmpty();
        users.put(u.uid, u);
        groups.get("users").members.add(u.uid);
        defaultNotebook(u.uid);
        return u;
    }

    Group addGroup(String name) {
        Group g = groups.get(name);
        if (g == null) {
            g = new Group();
            g.gid = 100 + groups.size() + 1L;
            g.name = name;
            groups.put(name, g);
        }
        return g;
    }

    User userByName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    String userName(long uid) {
        User u = users.get(uid);
        return u == null ? "" : u.name;
    }

    Notebook defaultNotebook(long uid) {
        for (Notebook nb : notebooks.values()) if (nb.preset && nb.owner == uid) return nb;
        Notebook nb = newNotebook(uid, "My Notebook", now());
        nb.preset = true;
        return nb;
    }

    Notebook newNotebook(long uid, String title, long ctime) {
        Notebook nb = new Notebook();
        init(nb, nextId("B"), uid, title, ctime);
        notebooks.put(nb.id, nb);
        return nb;
    }

    Note newNote(long uid, String parent, String title, long ctime) {
        Note n = new Note();
        init(n, nextId("N"), uid, title, ctime);
        n.parent = n.oldParent = parent;
        notes.put(n.id, n);
        return n;
    }

    private void init(Obj o, String id, long uid, String title, long ctime) {
        o.id = id;
        o.owner = uid;
        o.title = title == null ? "" : title;
        o.ctime = ctime > 0 ? ctime : now();
        o.mtime = now();
        o.ver = newVer();
        o.linkId = Crypto.randomHex(8);
    }

    /** Records a modification: new ver, mtime, and a history entry (listable for content edits). */
    void touch(Note n, long uid, String device, boolean listable, Long mtime) {
        String prev = n.ver;
        n.ver = newVer();
        n.mtime = mtime != null && mtime > 0 ? mtime : now();
        Version v = new Version();
        v.id = n.history.size() + 1;
        v.ver = n.ver;
        v.prev = n.history.isEmpty() ? null : prev;
        v.author = userName(uid);
        v.device = device == null ? "" : device;
        v.mtime = n.mtime;
        v.listable = listable;
        v.state = n.copyContent();
        n.history.add(v);
    }

    void touch(Obj o) {
        o.ver = newVer();
        o.mtime = now();
    }

    Obj object(String id) {
        if (id == null) return null;
        Obj o = notes.get(id);
        if (o == null) o = notebooks.get(id);
        if (o == null) o = smarts.get(id);
        return o;
    }

    // ---------------------------------------------------------------- permissions

    static String maxPerm(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.equals("owner") || b.equals("owner") ? "owner" : a.equals("rw") || b.equals("rw") ? "rw" : "ro";
    }

    String aclPerm(long uid, Acl a) {
        if (!a.enabled) return null;
        String p = a.users.get(uid);
        for (Group g : groups.values())
            if (g.members.contains(uid) && a.groups.containsKey(g.gid)) p = maxPerm(p, a.groups.get(g.gid));
        return p;
    }

    /** Permission of uid on a notebook or smart notebook: owner / rw / ro / null. */
    String perm(long uid, Obj o) {
        return o.owner == uid ? "owner" : aclPerm(uid, o.acl);
    }

    /** Permission through the note itself or its notebook (not through smart notebooks). */
    String directPerm(long uid, Note n) {
        if (n.owner == uid) return "owner";
        if (n.recycle) return null;
        Notebook nb = notebooks.get(n.parent);
        return maxPerm(aclPerm(uid, n.acl), nb == null ? null : aclPerm(uid, nb.acl));
    }

    /** Permission through smart notebooks other users shared with uid (one smart, or all when smartId is null/"*"). */
    String smartPerm(long uid, Note n, String smartId) {
        if (n.recycle || n.owner == uid) return null;
        String p = null;
        for (Smart s : smarts.values()) {
            if (s.owner != n.owner || (smartId != null && !smartId.equals("*") && !smartId.equals(s.id))) continue;
            String sp = aclPerm(uid, s.acl);
            if (sp != null && matches(s.query, n)) p = maxPerm(p, sp);
        }
        return p;
    }

    String notePerm(long uid, Note n) {
        return maxPerm(directPerm(uid, n), smartPerm(uid, n, null));
    }

    /** Notes of the smart owner matching a query (recycled notes excluded). */
    boolean matches(JsonObject q, Note n) {
        if (n.recycle) return false;
        List<String> parents = strings(q.get("parent_id"));
        if (!parents.isEmpty() && !parents.contains(n.parent)) return false;
        List<String> tags = strings(q.get("tag"));
        if (!tags.isEmpty()) {
            boolean and = "and".equalsIgnoreCase(str(q.get("tag_operator")));
            boolean all = true, any = false;
            for (String t : tags) {
                int at = t.lastIndexOf('@');
                String title = at > 0 ? t.substring(0, at) : t;
                boolean has = false;
                for (String nt : n.tags) has |= nt.equalsIgnoreCase(title) || nt.toLowerCase(Locale.ROOT).startsWith(title.toLowerCase(Locale.ROOT) + "/");
                all &= has;
                any |= has;
            }
            if (and ? !all : !any) return false;
        }
        if (!inRange(n.mtime, q.get("mtime_start"), q.get("mtime_end"))) return false;
        if (!inRange(n.ctime, q.get("ctime_start"), q.get("ctime_end"))) return false;
        String title = str(q.get("title"));
        if (title != null && !title.isEmpty() && !containsIc(n.title, title)) return false;
        String kw = str(q.get("keyword"));
        return kw == null || kw.isEmpty() || containsIc(n.title, kw)
                || (!n.encrypt && containsIc(plainText(n.content), kw));
    }

    private static boolean inRange(long t, JsonElement start, JsonElement end) {
        Long s = num(start), e = num(end);
        return (s == null || t >= s) && (e == null || t <= e);
    }

    private static Long num(JsonElement e) {
        try {
            return e == null || !e.isJsonPrimitive() ? null : (long) Double.parseDouble(e.getAsString());
        } catch (NumberFormatException x) {
            return null;
        }
    }

    static boolean containsIc(String s, String part) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) { if (!x.isJsonNull()) out.add(str(x)); }
        else out.add(str(e));
        return out;
    }

    static String plainText(String html) {
        return html == null ? "" : html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    static String makeBrief(Note n) {
        if (n.encrypt) return "";
        String t = plainText(n.content);
        return t.length() > 100 ? t.substring(0, 100) : t;
    }

    // ---------------------------------------------------------------- tags

    static String tagId(String title, long owner) { return title + "@" + owner; }

    /** title -> note ids, for the given notes. */
    static Map<String, List<String>> tagIndex(Iterable<Note> ns) {
        Map<String, List<String>> m = new TreeMap<>();
        for (Note n : ns) for (String t : n.tags) m.computeIfAbsent(t, k -> new ArrayList<>()).add(n.id);
        return m;
    }

    // ---------------------------------------------------------------- attachments and thumbnails

    Att newAtt(String id, String name, String type, byte[] data) {
        Att a = new Att();
        a.id = id != null ? id : nextId("F");
        a.name = name == null || name.isEmpty() ? a.id : name;
        a.data = data == null ? new byte[0] : data;
        if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
            type = URLConnection.guessContentTypeFromName(a.name);
            if (type == null) type = typeOfContent(a.data);
            if (type == null) type = "application/octet-stream";
        }
        a.type = type;
        a.md5 = Crypto.md5Hex(a.data);
        a.ctime = a.mtime = now();
        if (type.startsWith("image/")) {
            BufferedImage img = readImage(a.data);
            if (img != null) { a.width = img.getWidth(); a.height = img.getHeight(); }
        }
        return a;
    }

    /** The thumbnail is made from the first image attachment (converted to PNG when the JDK can decode it). */
    void updateThumb(Note n) {
        Att src = null;
        for (Att a : n.atts.values()) if (a.type != null && a.type.startsWith("image/")) { src = a; break; }
        if (src == null) { n.thumb = null; return; }
        if (n.thumb != null && src.id.equals(n.thumb.source) && src.md5.equals(n.thumb.origin)) return;
        byte[] png = toPng(src.data);
        Att t = new Att();
        t.id = "thumb";
        t.name = "thumb.png";
        t.type = png != null ? "image/png" : src.type;
        t.data = png != null ? png : src.data;
        t.md5 = Crypto.md5Hex(t.data);
        t.source = src.id;
        t.origin = src.md5;
        n.thumb = t;
    }

    /** The type the file's first bytes show (JPEG, PNG, GIF and the like), where its name tells none. */
    private static String typeOfContent(byte[] data) {
        try {
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage readImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (Throwable e) {
            return null;
        }
    }

    private static byte[] toPng(byte[] data) {
        try {
            BufferedImage img = readImage(data);
            if (img == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(img, "png", out) ? out.toByteArray() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    Att copyAtt(Att a) {
        Att c = newAtt(null, a.name, a.type, a.data);
        c.ref = a.ref;
        c.convert = a.convert;
        c.rotate = a.rotate;
        c.extra = a.extra;
        return c;
    }

    // ---------------------------------------------------------------- JSON views

    JsonObject ownerJson(long uid) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("display_name", userName(uid));
        return o;
    }

    /** The owner sees the whole acl; other users only the entries that apply to them. */
    JsonObject aclJson(Acl a, long owner, long viewer) {
        JsonObject o = new JsonObject(), us = new JsonObject(), gs = new JsonObject();
        o.addProperty("enabled", a.enabled);
        for (Map.Entry<Long, String> e : a.users.entrySet()) {
            if (viewer != owner && e.getKey() != viewer) continue;
            JsonObject u = new JsonObject();
            u.addProperty("inherit", false);
            u.addProperty("name", userName(e.getKey()));
            u.addProperty("perm", e.getValue());
            us.add(Long.toString(e.getKey()), u);
        }
        for (Group g : groups.values()) {
            String p = a.groups.get(g.gid);
            if (p == null || (viewer != owner && !g.members.contains(viewer))) continue;
            JsonObject j = new JsonObject();
            j.addProperty("inherit", false);
            j.addProperty("name", g.name);
            j.addProperty("perm", p);
            gs.add(Long.toString(g.gid), j);
        }
        o.add("dsm_user", us);
        o.add("dsm_group", gs);
        if (a.pub != null) {
            JsonObject p = new JsonObject();
            p.addProperty("inherit", false);
            p.addProperty("perm", a.pub);
            o.add("public", p);
        } else {
            o.add("public", null);
        }
        return o;
    }

    JsonObject attJson(Att a) {
        JsonObject o = new JsonObject();
        o.addProperty("name", a.name);
        o.addProperty("md5", a.md5);
        o.addProperty("size", (long) a.data.length);
        o.addProperty("type", a.type);
        o.addProperty("width", a.width);
        o.addProperty("height", a.height);
        o.addProperty("ctime", a.ctime);
        o.addProperty("mtime", a.mtime);
        o.addProperty("ref", a.ref);
        o.addProperty("extra", a.extra);
        o.addProperty("convert", a.convert);
        o.addProperty("rotate", a.rotate);
        o.addProperty("source", a.source);
        return o;
    }

    JsonObject thumbJson(Att t) {
        if (t == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("name", t.name);
        o.addProperty("size", (long) t.data.length);
        o.addProperty("type", t.type);
        o.addProperty("md5", t.md5);
        o.addProperty("source", t.source);
        return o;
    }

    /** Note as seen by viewer; perm is the viewer's permission (computed when null). */
    JsonObject noteJson(Note n, long viewer, boolean withContent, String perm) {
        Note live = notes.get(n.id);
        JsonObject o = new JsonObject();
        o.addProperty("object_id", n.id);
        o.addProperty("parent_id", n.parent);
        o.addProperty("old_parent_id", n.oldParent);
        o.addProperty("category", "note");
        o.addProperty("title", n.title);
        o.addProperty("brief", n.brief);
        if (withContent) o.addProperty("content", n.content);
        o.add("tag", GSON.toJsonTree(n.tags));
        o.addProperty("ver", n.ver);
        o.addProperty("mtime", n.mtime);
        o.addProperty("ctime", n.ctime);
        o.addProperty("recycle", n.recycle);
        o.addProperty("encrypt", n.encrypt);
        o.addProperty("perm", perm != null ? perm : notePerm(viewer, live != null ? live : n));
        Acl acl = live != null ? live.acl : n.acl;
        o.add("acl", aclJson(acl, n.owner, viewer));
        o.add("owner", ownerJson(n.owner));
        o.addProperty("source_url", n.sourceUrl);
        o.addProperty("latitude", n.lat);
        o.addProperty("longitude", n.lon);
        o.addProperty("location", n.location);
        o.addProperty("link_id", n.linkId);
        o.addProperty("individual_joined", viewer != n.owner && aclPerm(viewer, acl) != null);
        o.addProperty("individual_shared", viewer == n.owner && acl.shared());
        JsonObject atts = new JsonObject();
        for (Att a : n.atts.values()) atts.add(a.id, attJson(a));
        o.add("attachment", atts);
        o.add("thumb", thumbJson(n.thumb));
        return o;
    }

    JsonObject notebookJson(Notebook nb, long viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("object_id", nb.id);
        o.addProperty("category", "notebook");
        o.addProperty("title", nb.title);
        o.add("acl", aclJson(nb.acl, nb.owner, viewer));
        o.add("owner", ownerJson(nb.owner));
        o.addProperty("perm", perm(viewer, nb));
        o.addProperty("mtime", nb.mtime);
        o.addProperty("ctime", nb.ctime);
        o.addProperty("ver", nb.ver);
        o.addProperty("link_id", nb.linkId);
        o.addProperty("preset", nb.preset);
        o.addProperty("individual_shared", viewer == nb.owner && nb.acl.shared());
        JsonArray items = new JsonArray();
        for (Note n : notes.values()) if (nb.id.equals(n.parent) && !n.recycle) items.add(n.id);
        o.add("items", items);
        o.addProperty("archive", nb.archive);
        o.addProperty("stack", nb.stack);
        return o;
    }

    JsonObject smartJson(Smart s, long viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("object_id", s.id);
        o.addProperty("title", s.title);
        o.add("query", s.query.deepCopy());
        o.add("owner", ownerJson(s.owner));
        o.add("acl", aclJson(s.acl, s.owner, viewer));
        o.addProperty("perm", perm(viewer, s));
        o.addProperty("category", "smart");
        o.addProperty("ctime", s.ctime);
        o.addProperty("mtime", s.mtime);
        o.addProperty("ver", s.ver);
        o.addProperty("link_id", s.linkId);
        o.addProperty("individual_shared", viewer == s.owner && s.acl.shared());
        return o;
    }

    JsonObject todoJson(Todo t) {
        JsonObject o = new JsonObject();
        o.addProperty("object_id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("done", t.done);
        o.addProperty("due_date", t.due);
        o.addProperty("priority", t.priority);
        o.addProperty("reminder_offset", t.reminder);
        o.addProperty("note_id", t.noteId);
        o.addProperty("comment", t.comment);
        o.addProperty("parent_id", t.parentId);
        o.addProperty("star", t.star);
        o.addProperty("ctime", t.ctime);
        o.addProperty("mtime", t.mtime);
        return o;
    }

    JsonObject tagJson(String title, long owner, List<String> items) {
        JsonObject o = new JsonObject();
        o.addProperty("tag_id", tagId(title, owner));
        o.addProperty("category", "tag");
        o.addProperty("title", title);
        o.add("items", GSON.toJsonTree(items));
        return o;
    }

    static JsonObject list(String key, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(key, items);
        o.addProperty("offset", 0);
        o.addProperty("total", items.size());
        return o;
    }
}
