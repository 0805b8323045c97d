/*
 * Stand-in for com.welnonor.sdk.ThingsSDK, the maker's native client of the alarm cloud (a server
 * that commands alarm panels), which can't be had. It keeps the cloud as an in-memory tree built
 * from things-data.json (stubs/servers/, read through the class loader): the server's address,
 * the users with their things and profiles, the things' synced variables, the devices' records
 * and the message history. It answers the client's calls from that tree and drives the registered
 * ThingsImp as the real client does; every callback arrives later on the main looper.
 */
package com.welnonor.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ThingsSDK {

    private static final String TAG = "ThingsSDK";
    private static final String DATA = "things-data.json";
    private static final int START = 17, END = 18, NEW = 19;

    private static ThingsImp imp;
    private static Handler handler;
    private static JsonObject tree = new JsonObject();
    private static JsonObject user; // the connected user, null while not connected
    private static String hostPort, loginUser, loginPassword;
    private static int generation, lastRequestId, lastMid;
    private static boolean debug;

    /** (Re)loads the tree from the data file: each init starts a fresh cloud. */
    public static synchronized void init() {
        handler = new Handler(Looper.getMainLooper());
        user = null;
        generation++;
        try (InputStream in = ThingsSDK.class.getClassLoader().getResourceAsStream(DATA)) {
            tree = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + DATA + ": " + e);
            tree = new JsonObject();
        }
        lastMid = list(tree, "messages").size();
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static synchronized void setThingsImp(ThingsImp thingsImp) {
        imp = thingsImp;
    }

    /** A new connection; callbacks of the one before are dropped. */
    public static synchronized void newThing() {
        user = null;
        generation++;
    }

    public static void releaseThing() {
        newThing();
    }

    /** hostPort is "host:<ip>;port:<port>"; for a token login user is "\ntoken" and password the token. */
    public static synchronized void setLoginInfo(String hostPort, String user, String password) {
        ThingsSDK.hostPort = hostPort;
        loginUser = user;
        loginPassword = password;
    }

    public static synchronized void connectServer() {
        post(ThingsSDK::connect);
    }

    public static void cancelConnectServer() {
        newThing();
    }

    /** ("", "") gives the own tid, (tid, "") the whole thing, else the value at the dotted path; "" when missing. */
    public static synchronized String getSyncVar(String tid, String path) {
        if (user == null) {
            return "";
        }
        if (tid == null || tid.isEmpty()) {
            return path == null || path.isEmpty() ? text(user, "tid") : "";
        }
        JsonElement e = thing(tid);
        for (String key : path == null || path.isEmpty() ? new String[0] : path.split("\\.")) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        }
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** address "" is the cloud server itself, else a device's sessions.<i>.addr; cmd is a path with its query. */
    public static synchronized int request(String address, String cmd, String context) {
        int id = ++lastRequestId;
        post(() -> {
            String[] reply = answer(address, cmd);
            imp.onResponse(Integer.parseInt(reply[0]), id, bytes(reply[1]), bytes(context));
        });
        return id;
    }

    /** body is "<tid>,,<format>,<content>", e.g. "<tid>,,cmd,away,1234,"; only type "im" is carried. */
    public static synchronized void pushMessage(String body, String type) {
        post(() -> {
            String[] f = body.split(",", 4);
            if (user == null || !"im".equals(type) || f.length < 4 || thing(f[0]) == null) {
                return;
            }
            im(text(user, "tid"), f[0], f[2], f[3]);
            if ("cmd".equals(f[2])) {
                command(f[0], f[3].split(",", -1));
            }
        });
    }

    private static void connect() {
        user = null;
        JsonObject server = obj(tree, "server");
        // Here a network error (-2) means only that the address passed to setLoginInfo differs
        // from the server in the data file; nothing goes over the network, where the real client
        // has to reach the server.
        if (server == null || !("host:" + text(server, "host") + ";port:" + text(server, "port")).equals(hostPort)) {
            imp.onConnect(-2, new byte[0]);
            return;
        }
        for (JsonElement e : list(tree, "users")) {
            JsonObject u = e.getAsJsonObject();
            if ("\ntoken".equals(loginUser) ? text(u, "token").equals(loginPassword)
                    : text(u, "account").equals(loginUser) && text(u, "password").equals(loginPassword)) {
                user = u;
            }
        }
        if (user == null) {
            imp.onConnect(-3, new byte[0]);
            return;
        }
        int gen = generation;
        imp.onConnect(1, bytes(UUID.randomUUID().toString()));
        post(gen, () -> imp.onThingsPost(bytes("status"), bytes("1")));
        post(gen, () -> imp.onFlowedUpdate(START, ""));
        post(gen, () -> imp.onFlowedUpdate(NEW, text(user, "tid")));
        for (JsonElement tid : list(user, "things")) {
            post(gen, () -> imp.onFlowedUpdate(NEW, tid.getAsString()));
        }
        post(gen, () -> imp.onFlowedUpdate(END, ""));
    }

    private static String[] answer(String address, String cmd) {
        String[] pq = cmd.split("\\?", 2);
        Map<String, String> q = new HashMap<>();
        for (String kv : pq.length > 1 ? pq[1].split("&") : new String[0]) {
            String[] p = kv.split("=", 2);
            try {
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            } catch (Exception e) {
                q.put(p[0], p[1]);
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray result = new JsonArray();
        if (user == null) {
            return new String[]{"401", "{}"};
        } else if (address != null && !address.isEmpty()) {
            String tid = deviceAt(address);
            if (tid == null) {
                return new String[]{"404", "{}"};
            } else if (!pq[0].equals("/record/query-by-time-range")) {
                return new String[]{"404", "{}"};
            }
            for (JsonElement r : list(obj(tree, "records"), tid)) {
                String start = text(r.getAsJsonObject(), "start");
                if (text(r.getAsJsonObject(), "ch").equals(q.get("ch")) && start.length() >= 8
                        && start.substring(0, 8).compareTo(String.valueOf(q.get("from"))) >= 0
                        && start.substring(0, 8).compareTo(String.valueOf(q.get("to"))) <= 0) {
                    result.add(r);
                }
            }
            reply.add("result", result);
        } else if (pq[0].equals("/sys/get-profile")) {
            reply.add("result", obj(user, "profile"));
        } else if (pq[0].equals("/get_server_info")) {
            reply = obj(tree, "serverInfo");
        } else if (pq[0].equals("/message/last")) {
            String of = String.valueOf(q.get("of"));
            for (JsonElement m : list(tree, "messages")) {
                if (of.equals(text(m.getAsJsonObject(), "from")) || of.equals(text(m.getAsJsonObject(), "to"))) {
                    result.add(m);
                }
            }
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : result.size();
            while (result.size() > limit) {
                result.remove(0);
            }
            reply.add("result", result);
        } else {
            return new String[]{"404", "{}"};
        }
        return new String[]{"200", String.valueOf(reply)};
    }

    /** Carries out a panel command on the thing tid and posts what changed. */
    private static void command(String tid, String[] a) {
        JsonObject thing = thing(tid);
        String code = text(obj(tree, "codes"), tid);
        String arg1 = a.length > 1 ? a[1] : "", arg2 = a.length > 2 ? a[2] : "";
        String change;
        switch (a[0]) {
            case "away":
            case "open":
            case "disarm":
                if (!code.isEmpty() && !code.equals(arg1)) {
                    return;
                }
                String state = a[0].equals("away") ? "away" : "open";
                for (JsonObject rt : runtimes(thing)) {
                    for (JsonObject area : values(obj(rt, "areas"))) {
                        area.addProperty("stat", state);
                        area.addProperty("t_stat", now());
                    }
                    setZones(rt, null, state);
                    JsonObject pnl = obj(obj(rt, "pnl"), "s");
                    if (pnl != null) {
                        pnl.addProperty("s", state);
                        pnl.addProperty("t", now());
                    }
                }
                change = "area " + state;
                break;
            case "bypass":
            case "unbypass":
                if (!code.isEmpty() && !code.equals(arg1)) {
                    return;
                }
                for (JsonObject rt : runtimes(thing)) {
                    setZones(rt, arg2, a[0].equals("bypass") ? "bypass" : armState(rt));
                }
                change = "zone " + arg2 + " " + a[0];
                break;
            case "output-action":
            case "output-reset":
                for (JsonObject rt : runtimes(thing)) {
                    JsonObject output = obj(obj(rt, "outputs"), arg1);
                    if (output != null) {
                        output.addProperty("stat", a[0].equals("output-action") ? 1 : 0);
                    }
                }
                change = null;
                break;
            case "capture":
                capture(tid, arg2.replace("*.", ""));
                return;
            case "get":
            case "query":
                change = null;
                break;
            default:
                return;
        }
        imp.onVarsPost(1, bytes(tid));
        if (change != null) {
            JsonObject usr = new JsonObject();
            usr.addProperty("eid", String.valueOf(lastMid + 1));
            usr.addProperty("cid", text(obj(obj(thing, "sessions"), "1"), "raddr"));
            usr.addProperty("uid", tid);
            usr.addProperty("alarmTime", now());
            JsonObject msg = new JsonObject();
            msg.addProperty("dat", change);
            JsonObject event = new JsonObject();
            event.add("usr", usr);
            event.add("msg", msg);
            JsonObject m = message("e", null, tid, null, event.toString());
            m.addProperty("code", "8");
            imp.onThingsPost(bytes("e"), bytes(text(m, "mid") + "," + text(m, "time") + "," + tid + ",8," + event));
        }
    }

    /** The device takes a picture of a channel and sends it to the user as a "cim" message. */
    private static void capture(String tid, String channel) {
        // This stub makes the picture itself rather than getting one from the device's camera: a
        // 64 by 48 JPEG of one flat color at quality 80, sent inline as Base64 under a made-up
        // /capture/ URL.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 90, 160));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        JsonObject content = new JsonObject();
        content.addProperty("format", "jpg");
        content.addProperty("data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        content.addProperty("url", "/capture/" + tid + "/" + channel + "/" + System.currentTimeMillis() + ".jpg");
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject cim = new JsonObject();
        cim.add("content", contents);
        im(tid, text(user, "tid"), "cim", cim.toString());
    }

    /** Zones (zones, or z of a panel) take the state; id null means every zone not bypassed. */
    private static void setZones(JsonObject rt, String id, String state) {
        for (String key : new String[]{"zones", "z"}) {
            JsonObject zones = obj(rt, key);
            for (String zid : zones == null ? new String[0] : zones.keySet().toArray(new String[0])) {
                JsonObject zone = obj(zones, zid);
                String field = key.equals("z") ? "status" : "stat";
                if (id == null ? !"bypass".equals(text(zone, field)) : zid.equals(id)) {
                    zone.addProperty(field, state);
                    if (key.equals("zones")) {
                        zone.addProperty("t_stat", System.currentTimeMillis() / 1000);
                    }
                }
            }
        }
    }

    private static String armState(JsonObject rt) {
        for (JsonObject area : values(obj(rt, "areas"))) {
            return text(area, "stat");
        }
        String pnl = text(obj(obj(rt, "pnl"), "s"), "s");
        return pnl.isEmpty() ? "open" : pnl;
    }

    private static void im(String from, String to, String format, String content) {
        JsonObject m = message("im", from, to, format, content);
        imp.onThingsPost(bytes("im"), bytes(text(m, "mid") + "," + text(m, "time") + "," + from + "," + to + "," + format + "," + content));
    }

    /** Adds a message to the history. */
    private static JsonObject message(String type, String from, String to, String format, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("mid", String.valueOf(++lastMid));
        m.addProperty("time", now());
        m.addProperty("type", type);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("format", format);
        m.addProperty("content", content);
        if (!tree.has("messages")) {
            tree.add("messages", new JsonArray());
        }
        tree.getAsJsonArray("messages").add(m);
        return m;
    }

    /** A thing the connected user sees (its own, or one of its list), else null. */
    private static JsonObject thing(String tid) {
        boolean mine = tid.equals(text(user, "tid")) || list(user, "things").contains(new JsonPrimitive(tid));
        return mine ? obj(obj(tree, "things"), tid) : null;
    }

    private static String deviceAt(String address) {
        for (JsonElement tid : list(user, "things")) {
            for (JsonObject session : values(obj(thing(tid.getAsString()), "sessions"))) {
                if (address.equals(text(session, "addr"))) {
                    return tid.getAsString();
                }
            }
        }
        return null;
    }

    private static List<JsonObject> runtimes(JsonObject thing) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject session : values(obj(thing, "sessions"))) {
            if (obj(session, "runtime") != null) {
                out.add(obj(session, "runtime"));
            }
        }
        return out;
    }

    /** The object values of a map. */
    private static List<JsonObject> values(JsonObject o) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement v : o == null ? new ArrayList<JsonElement>() : o.asMap().values()) {
            if (v.isJsonObject()) {
                out.add(v.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray list(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    private static void post(Runnable r) {
        post(generation, r);
    }

    /** Runs r on the main looper unless a newer connection started since. */
    private static void post(int gen, Runnable r) {
        handler.post(() -> {
            synchronized (ThingsSDK.class) {
                if (gen == generation && imp != null) {
                    if (debug) {
                        Log.v(TAG, "callback of connection " + gen);
                    }
                    r.run();
                }
            }
        });
    }
}
