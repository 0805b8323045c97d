/*
 * Stand-in for the app's REST backend, the one server that util.OkHttpClientUtil and its tasks
 * call (the real one can't be had). No part of the app: compiled with the tests, started by them
 * and by the README's start command. It answers every endpoint under /app/api in the envelope the
 * callbacks judge ({"code":0,"msg":…,"data":{…}}; 401 for an unknown accessToken), keeps its state
 * in memory, seeded from backend-data.json, and changes it for real. SMS codes go to System.out.
 * Beside it, under /sns, a plain stand-in for WeChat's sign-in service (not rebuilt), which
 * wxapi.JsonUtils reaches through -Dcontact.wechat: wechatCode(openid) gives the code the WeChat
 * app would hand back after the user agrees, /sns/oauth2/access_token trades it for a token,
 * /sns/userinfo gives the account of the token (seed: wechatAccounts).
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
    private static final String PREFIX = "/app/api";
    private static final Set<String> OPEN = Set.of("/user/loginWithPw", "/user/loginWithVerification",
            "/user/thirdPartyLogin", "/user/bindThirdPartyId", "/user/regOrLogin", "/user/verification",
            "/user/checkVerification", "/user/password", "/user/getTel", "/user/version", "/helpcenter/protocol");
    private static final Pattern RELATIVE = Pattern.compile("now-(\\d+)([dhm])");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JsonObject s;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            text = in != null ? new String(in.readAllBytes(), UTF_8) : Files.readString(Path.of("stubs/servers/backend-data.json"));
        }
        s = relative(JsonParser.parseString(text.replace("{base}", url()))).getAsJsonObject();
        http.createContext(PREFIX, this::serve);
        http.createContext("/sns", ex -> {
            byte[] out = sns(ex.getRequestURI().getPath(), parse(ex)).toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        });
        http.createContext("/v1/webimplugin/tenants/robots/welcome", this::welcome);
        http.setExecutor(pool);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer(port);
        b.http.start();
        return b;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The app's base URL for this stand-in: http://127.0.0.1:<port>/app/api */
    public String url() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The live state (users, sessions, sites, orders …); read it under the server's lock while requests run. */
    public JsonObject state() { return s; }

    /** The last verification code made for the mobile and not used yet, or null. */
    public synchronized String lastCode(String mobile) {
        JsonObject c = o("codes").getAsJsonObject(mobile);
        return c == null ? null : str(c, "code");
    }

    /** The one-time code of a WeChat sign-in by the account (what SendAuth.Resp.code carries). */
    public synchronized String wechatCode(String openid) {
        String code = token();
        o("wechatCodes").addProperty(code, openid);
        return code;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    // ---- transport ----

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    private static Fail fail(String msg) { return new Fail(1, msg); }

    private record Part(String field, String name, byte[] data) {}

    private static final class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Part> files = new ArrayList<>();
        JsonObject body = new JsonObject(), user;
        String token = "", msg = "操作成功";
        String get(String k) { return p.getOrDefault(k, ""); }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/file/")) {
            out = file(path.substring(6));
            type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
        } else {
            JsonObject env;
            try {
                env = reply(path, parse(ex));
            } catch (RuntimeException e) {
                env = obj("code", 400, "msg", "请求格式错误: " + e.getMessage());
            }
            out = env.toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) { if (out != null) o.write(out); }
    }

    /** The helpdesk's robot welcome (ChatActivity, -Dcontact.helpdesk=<this server>): the greeting set in the data, for a visitor's session token. */
    private void welcome(HttpExchange ex) throws IOException {
        Req r = parse(ex);
        JsonObject env;
        synchronized (this) {
            env = r.get("token").isEmpty() ? obj("status", "FAIL", "errorDescription", "token required") : obj("status", "OK", "entity", o("robotWelcome").deepCopy());
        }
        byte[] out = env.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.token = Objects.toString(ex.getRequestHeaders().getFirst("accessToken"), "");
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) r.p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        byte[] b = ex.getRequestBody().readAllBytes();
        String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (ct.startsWith("multipart/")) {
            multipart(r, b, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (b.length > 0) {
            r.body = JsonParser.parseString(new String(b, UTF_8)).getAsJsonObject();
            r.body.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString()); });
        }
        return r;
    }

    private static String dec(String v) { return URLDecoder.decode(v, UTF_8); }

    private static void multipart(Req r, byte[] body, String boundary) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4), name = attr(head, "name"), fileName = attr(head, "filename");
            byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(ISO_8859_1);
            if (name != null && fileName == null) r.p.put(name, new String(bytes, UTF_8));
            else if (name != null) r.files.add(new Part(name, fileName, bytes));
        }
    }

    private static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
    }

    /** An uploaded file, or a plain placeholder picture for a .png that nothing uploaded. */
    private synchronized byte[] file(String name) throws IOException {
        if (files.containsKey(name) || !name.endsWith(".png")) return files.get(name);
        BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 160);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    private synchronized JsonObject reply(String path, Req r) {
        try {
            if (!OPEN.contains(path)) {
                JsonElement uid = o("sessions").get(r.token);
                r.user = uid == null ? null : user(uid.getAsString());
                if (r.user == null) throw new Fail(401, "登录已失效，请重新登录");
            }
            JsonObject data = route(path, r), env = obj("code", 0, "msg", r.msg);
            if (data != null) env.add("data", data);
            return env;
        } catch (Fail f) {
            return obj("code", f.code, "msg", f.getMessage());
        } catch (RuntimeException e) {
            return obj("code", 500, "msg", "服务器错误: " + e);
        }
    }

    // ---- WeChat's sign-in stand-in ----

    private synchronized JsonObject sns(String path, Req r) {
        if (path.equals("/sns/oauth2/access_token")) {
            JsonElement id = o("wechatCodes").remove(r.get("code"));
            if (id == null) return obj("errcode", 40029, "errmsg", "invalid code");
            String t = token();
            o("wechatTokens").addProperty(t, id.getAsString());
            return obj("access_token", t, "expires_in", 7200, "openid", id.getAsString(), "scope", "snsapi_userinfo");
        }
        JsonElement id = o("wechatTokens").get(r.get("access_token"));
        JsonObject a = id == null || !id.getAsString().equals(r.get("openid")) ? null : first("wechatAccounts", x -> id.getAsString().equals(str(x, "openid")));
        return path.equals("/sns/userinfo") && a != null ? a : obj("errcode", 40001, "errmsg", "invalid credential");
    }

    // ---- endpoints ----

    private JsonObject route(String path, Req r) {
        String me = str(r.user, "id");
        switch (path) {
            case "/user/loginWithPw": {
                String name = r.get("username");
                JsonObject u = first("users", x -> !name.isEmpty() && (name.equals(str(x, "userName")) || name.equals(str(x, "mobile"))));
                if (u == null) throw fail("用户不存在");
                if (!r.get("password").equals(str(u, "password"))) throw fail("密码错误");
                return login(u);
            }
            case "/user/loginWithVerification": {
                JsonObject u = byMobile(r.get("mobile"));
                if (u == null) throw fail("该手机号未注册");
                useCode(r.get("mobile"), r.get("verification"));
                return login(u);
            }
            case "/user/verification": {
                String m = mobile(r.get("mobile")), code = String.format("%06d", random.nextInt(1_000_000));
                o("codes").add(m, obj("code", code, "time", System.currentTimeMillis()));
                System.out.println("backend stand-in: verification code for " + m + ": " + code);
                return null;
            }
            case "/user/checkVerification":
                useCode(r.get("mobile"), r.get("verification"));
                o("verified").addProperty(r.get("mobile"), System.currentTimeMillis());
                return null;
            case "/user/password": {
                JsonObject u = byMobile(r.get("mobile"));
                if (u == null) throw fail("用户不存在");
                if (o("verified").remove(r.get("mobile")) == null) throw fail("请先完成短信验证");
                setPassword(u, r.get("newPassword"));
                return null;
            }
            case "/user/regOrLogin": {
                String m = mobile(r.get("mobile"));
                JsonObject u = byMobile(m);
                useCode(m, r.get("verification"));
                if (u == null) u = newUser(m, "", r.get("head"), r.get("password"));
                else if (!r.get("password").equals(str(u, "password"))) throw fail("该手机号已注册，密码错误");
                bindWechat(u, r.get("uid"));
                return login(u);
            }
            case "/user/thirdPartyLogin": {
                String id = r.get("wxOpenid");
                JsonObject u = id.isEmpty() || id.equals("null") ? null : first("users", x -> id.equals(str(x, "wxOpenid")));
                if (u == null) throw new Fail(-1, "该微信未绑定手机号");
                return login(u);
            }
            case "/user/bindThirdPartyId": {
                String m = mobile(r.get("mobile"));
                useCode(m, r.get("code"));
                JsonObject u = byMobile(m);
                if (u == null) u = newUser(m, r.get("displayName"), r.get("avatar"), "");
                else if (!str(u, "wxOpenid").isEmpty() && !str(u, "wxOpenid").equals(r.get("wxOpenid"))) throw fail("该手机号已绑定其他微信");
                bindWechat(u, r.get("wxOpenid"));
                return login(u);
            }
            case "/user/thirdPartyIdBind":
                bindWechat(r.user, r.get("wxOpenid"));
                return obj("user", view(r.user));
            case "/user/unbindWechat":
                r.user.addProperty("wxOpenid", "");
                return null;
            case "/user/logout":
                o("sessions").remove(r.token);
                return null;
            case "/user/getTel": {
                JsonObject u = first("users", x -> r.get("userName").equals(str(x, "userName")));
                if (u == null) throw fail("用户不存在");
                return obj("tel", str(u, "mobile"));
            }
            case "/user/getUserInfo": {
                JsonObject u = r.get("id").isEmpty() ? r.user : user(r.get("id"));
                if (u == null) throw fail("用户不存在");
                return obj("user", view(u));
            }
            case "/user/deleteUser":
                self(r, "id");
                a("users").remove(r.user);
                o("sessions").entrySet().removeIf(e -> e.getValue().getAsString().equals(me));
                for (JsonObject site : list(s, "sites")) list(site, "users").stream()
                        .filter(m -> me.equals(str(m, "appId"))).forEach(site.getAsJsonArray("users")::remove);
                return null;
            case "/user/reset":
                if (!r.get("mobile").equals(str(r.user, "mobile"))) throw fail("手机号与当前用户不符");
                if (!r.get("newPassword").isEmpty()) {
                    if (!r.get("password").isEmpty() && !r.get("password").equals(str(r.user, "password"))) throw fail("原密码错误");
                    setPassword(r.user, r.get("newPassword"));
                }
                for (String k : List.of("displayName", "alipay")) if (!r.get(k).isEmpty()) r.user.addProperty(k, r.get(k));
                return obj("user", view(r.user));
            case "/user/firstupdatepassword":
                self(r, "id");
                setPassword(r.user, r.get("password"));
                return null;
            case "/user/uploadImage": {
                self(r, "id");
                Part f = r.files.stream().filter(x -> x.field().equals("file")).findFirst().orElseThrow(() -> fail("请选择图片"));
                r.user.addProperty("avatar", store(f, me));
                return obj("header", str(r.user, "avatar"));
            }
            case "/user/version":
            case "/helpcenter/protocol": {
                boolean v = path.endsWith("version");
                JsonObject x = o(v ? "versions" : "privacy").getAsJsonObject(r.p.getOrDefault("type", "0"));
                if (x == null) throw fail(v ? "暂无版本信息" : "暂无隐私政策");
                return obj(v ? "version" : "detail", x);
            }
            case "/push/getPushToken":
                if (!o("pushTokens").has(me)) o("pushTokens").addProperty(me, "push-" + token());
                return obj("token", str(o("pushTokens"), me));
            case "/join/apply": {
                self(r, "applyUserId");
                String to = r.get("providerUserId");
                if (user(to) == null) throw fail("用户不存在");
                if (to.equals(me)) throw fail("不能申请加入自己");
                if (first("joins", j -> to.equals(str(j, "providerUserId")) && me.equals(str(j, "applyUserId")) && "0".equals(str(j, "status"))) != null)
                    throw fail("已申请，请等待审核");
                a("joins").add(obj("id", nextId("joins", "id"), "applyUserId", me, "providerUserId", to, "applyTime", now(), "status", "0"));
                return null;
            }
            case "/order/feedback":
                if (r.get("remark").isBlank()) throw fail("请输入反馈内容");
                a("feedback").add(obj("id", nextId("feedback", "id"), "userId", me, "remark", r.get("remark"), "createTime", now()));
                return null;
            case "/order/getOrderType":
                return obj("totalCount", a("orderTypes").size(), "list", a("orderTypes"));
            case "/order/selectOrderList": {
                String st = r.get("status");
                return page(sorted(select("orders", x -> me.equals(str(x, "userId")) && (st.isEmpty() || st.equals(str(x, "orderStatus")))),
                        "createTime"), num(r.get("page"), 1), 10);
            }
            case "/order/selectOrderDetail":
                return obj("order", order(r));
            case "/order/cancelOrder": {
                JsonObject x = order(r);
                if (!"1".equals(str(x, "orderStatus"))) throw fail("当前状态不可撤回");
                x.addProperty("orderStatus", 0);
                x.addProperty("cancelFlag", "1");
                x.addProperty("updateTime", now());
                return null;
            }
            case "/order/uploadFixPicAndCreateOrder":
                return createOrder(r);
            case "/order/uploadPicAddRemarkOrder": {
                self(r, "userId");
                JsonObject x = order(r);
                int star = num(r.get("star"), -1);
                if (!"3".equals(str(x, "orderStatus"))) throw fail("当前状态不可评价");
                if (star < 0 || star > 10) throw fail("请给出0-10分的评价");
                if (r.files.size() > 2) throw fail("最多上传2张图片");
                for (int i = 0; i < 2; i++) x.addProperty("picEvaluate" + (i + 1), i < r.files.size() ? store(r.files.get(i), me) : "");
                x.addProperty("star1", String.valueOf(star));
                x.addProperty("remark", r.get("remark"));
                x.addProperty("commentTime", now());
                x.addProperty("completedTime", now());
                x.addProperty("orderStatus", 4);
                return null;
            }
            case "/helpcenter/getTypeName":
                return obj("list", a("helpTypes"));
            case "/helpcenter/helpinfocommon":
            case "/helpcenter/helpinfo": {
                boolean common = path.endsWith("common");
                return page(select("help", h -> (common ? "1".equals(str(h, "common")) : r.get("cat").equals(str(h, "cat")))
                        && (r.get("msgType").isEmpty() || r.get("msgType").equals(str(h, "msgType")))), num(r.get("page"), 1), num(r.get("limit"), 10));
            }
            case "/site/list":
            case "/site/listWithChildren": {
                JsonArray l = new JsonArray();
                for (JsonObject site : list(s, "sites")) {
                    JsonObject m = member(site, me);
                    if (m != null) l.add(siteView(site, m, path.endsWith("Children")));
                }
                return obj("totalCount", l.size(), "list", l);
            }
            case "/site/detail":
            case "/site/information":
            case "/site/childStatus": {
                JsonObject site = site(r.get("siteNo")), x = obj("detail", siteView(site, mine(site, me), true));
                if (path.endsWith("detail")) { // the alarm-cloud query of /site/detail reads these two beside "detail"
                    x.add("outputList", site.has("cloudOutputList") ? site.get("cloudOutputList") : new JsonArray());
                    x.add("acDeviceList", site.has("cloudAcDeviceList") ? site.get("cloudAcDeviceList") : new JsonArray());
                }
                return x;
            }
            case "/site/partStatusChange":
                return partStatusChange(r);
            case "/site/outputStatusChange": {
                JsonObject site = site(r.get("siteNo")), m = mine(site, me);
                String to = r.get("outputStatus");
                if (!to.matches("[01]")) throw new Fail(500, "无效的输出命令");
                if (!str(m, "jurisdiction").matches("[AB]")) throw new Fail(500, "无权限");
                controllable(site, r);
                JsonObject x = list(site, "outputList").stream().filter(y -> r.get("outputId").equals(str(y, "outputId")))
                        .findFirst().orElseThrow(() -> new Fail(500, "输出不存在"));
                x.addProperty("outputStatus", to);
                x.addProperty("time", r.get("time"));
                return null;
            }
            case "/site/history": {
                String no = r.get("siteNo"), part = r.get("partId");
                if (!no.isEmpty()) mine(site(no), me);
                JsonObject pg = page(sorted(select("history", h -> (no.isEmpty() ? member(site(str(h, "siteNo")), me) != null : no.equals(str(h, "siteNo")))
                        && (part.isEmpty() || part.equals(str(h, "partId")))), "createTime"), num(r.get("page"), 1), num(r.get("limit"), 10));
                for (JsonObject h : list(pg, "list")) h.addProperty("siteName", str(site(str(h, "siteNo")), "siteName"));
                return pg;
            }
            case "/site/alarmInfo": {
                JsonObject site = site(r.get("siteNo")), m = mine(site, me), x = o("alarmServer").deepCopy();
                if (!"1".equals(str(m, "videoJurisdiction")) || !"0".equals(str(site, "siteVideoEnabled"))) throw fail("无视频权限");
                x.addProperty("token", alarmToken(me, site));
                x.addProperty("cloudAreaId", r.get("cloudAreaId"));
                return obj("detail", x);
            }
            case "/site/alarmToken": {
                JsonObject site = site(r.get("siteNo"));
                mine(site, me);
                return obj("token", alarmToken(me, site));
            }
            case "/site/cameraLog":
                mine(site(r.get("siteNo")), me);
                a("cameraLogs").add(obj("userId", me, "siteNo", r.get("siteNo"), "areaId", r.get("areaId"), "cameraId", r.get("cameraId"), "createTime", now()));
                return null;
            case "/notification/types":
                return obj("list", a("notificationTypes"));
            case "/notification/list": {
                int type = num(r.get("type"), 0);
                JsonObject pg = page(sorted(select("notifications", n -> forUser(n, me) && (type == 0 || type == num(str(n, "type"), -1))
                        && str(n, "createTime").compareTo(r.get("latestTime")) >= 0), "createTime"), num(r.get("page"), 1), num(r.get("limit"), 10));
                list(pg, "list").forEach(this::named);
                return pg;
            }
            case "/notification/unreadCount": {
                String since = r.get("startTime").equals("null") ? "" : r.get("startTime");
                return obj("count", select("notifications", n -> forUser(n, me) && !read(n, me) && str(n, "createTime").compareTo(since) > 0).size());
            }
            case "/notification/popList": {
                JsonArray l = new JsonArray();
                select("popups", n -> forUser(n, me) && !read(n, me)).forEach(n -> l.add(named(n)));
                return obj("totalCount", l.size(), "list", l);
            }
            case "/notification/savePopReadStatus":
                for (String id : r.get("notificationIds").split("[,\\s]+")) markRead(first("popups", n -> id.equals(str(n, "id"))), me);
                return null;
            case "/notification/saveLinkVisitHistory":
                a("visits").add(obj("type", r.get("type"), "data", r.get("data"), "deviceParam", r.get("deviceParam"), "userId", me, "createTime", now()));
                if ("1".equals(r.get("type"))) markRead(first("notifications", n -> r.get("data").equals(str(n, "id"))), me);
                return null;
            case "/news/types":
                return obj("list", a("newsTypes"));
            case "/news/list": {
                int type = num(r.get("type"), 0);
                String key = r.get("searchKey").trim();
                JsonObject pg = page(sorted(select("news", n -> (type == 0 || type == num(str(n, "tagId"), -1))
                        && (str(n, "title").contains(key) || str(n, "titleContent").contains(key))), "updateTime"), num(r.get("page"), 1), num(r.get("limit"), 10));
                for (JsonObject n : list(pg, "list")) n.addProperty("typeName", str(first("newsTypes", t -> str(t, "id").equals(str(n, "tagId"))), "typeName"));
                return pg;
            }
            case "/banner/list": {
                JsonArray l = new JsonArray();
                select("banners", b -> r.get("type").equals(str(b, "type"))).forEach(l::add);
                return obj("totalCount", l.size(), "list", l);
            }
            case "/siteuser/list": {
                JsonObject site = siteById(r.get("siteId"));
                mine(site, me);
                JsonArray l = new JsonArray();
                for (JsonObject m : list(site, "users")) l.add(siteUserView(site, m, me));
                return obj("totalCount", l.size(), "list", l);
            }
            case "/siteuser/searchUser": {
                mine(siteById(r.get("siteId")), me);
                JsonArray l = new JsonArray();
                select("users", u -> !r.get("mobile").isEmpty() && r.get("mobile").equals(str(u, "mobile"))).forEach(u -> l.add(view(u)));
                return obj("totalCount", l.size(), "list", l);
            }
            case "/siteuser/add":
            case "/siteuser/update":
            case "/siteuser/delete":
                siteUserChange(path.substring(10), r);
                return null;
            case "/sitecontact/list":
            case "/sitecontact/editlist": {
                JsonObject site = site(r.get("siteNo"));
                mine(site, me);
                List<JsonObject> l = list(site, "contacts");
                l.sort(Comparator.comparingInt(c -> num(str(c, "contactId"), 0)));
                JsonArray out = new JsonArray();
                l.forEach(c -> { JsonObject x = c.deepCopy(); x.addProperty("siteNo", str(site, "siteNo")); out.add(x); });
                return obj("totalCount", out.size(), "list", out);
            }
            case "/sitecontact/updatelist":
                updateContacts(r);
                return null;
            default:
                throw new Fail(404, "接口不存在: " + path);
        }
    }

    // ---- users and sessions ----

    private JsonObject user(String id) { return first("users", u -> id.equals(str(u, "id"))); }

    private JsonObject byMobile(String m) { return m.isEmpty() ? null : first("users", u -> m.equals(str(u, "mobile"))); }

    private static String mobile(String m) {
        if (!m.matches("1\\d{10}")) throw fail("请输入正确的手机号");
        return m;
    }

    private static void self(Req r, String key) {
        if (!r.get(key).isEmpty() && !r.get(key).equals(str(r.user, "id"))) throw fail("无权限");
    }

    private static JsonObject view(JsonObject u) {
        JsonObject v = u.deepCopy();
        v.remove("password");
        return v;
    }

    private JsonObject login(JsonObject u) {
        String t = token();
        o("sessions").addProperty(t, str(u, "id"));
        u.addProperty("lastLoginTime", now());
        JsonObject v = view(u);
        v.addProperty("accessToken", t);
        return obj("accessToken", t, "user", v);
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(String.format("%08x", random.nextInt()));
        return sb.toString();
    }

    private void useCode(String mobile, String code) {
        JsonObject c = o("codes").getAsJsonObject(mobile);
        if (c == null || code.isEmpty() || !code.equals(str(c, "code"))) throw fail("验证码错误");
        o("codes").remove(mobile);
        if (System.currentTimeMillis() - c.get("time").getAsLong() > 5 * 60_000L) throw fail("验证码已过期，请重新获取");
    }

    private JsonObject newUser(String mobile, String name, String avatar, String password) {
        JsonObject u = obj("id", nextId("users", "id"), "userName", mobile, "displayName", name.isEmpty() || name.equals("null") ? "用户" + mobile.substring(7) : name,
                "password", password, "mobile", mobile, "companyName", "", "wxOpenid", "", "avatar", avatar.equals("null") ? "" : avatar,
                "firstFlag", "0", "createTime", now());
        a("users").add(u);
        return u;
    }

    private static void setPassword(JsonObject u, String pw) {
        if (pw.length() < 6) throw fail("密码至少6位");
        u.addProperty("password", pw);
        u.addProperty("firstFlag", "0");
    }

    private void bindWechat(JsonObject u, String openId) {
        if (openId.isEmpty() || openId.equals("null")) return;
        JsonObject other = first("users", x -> openId.equals(str(x, "wxOpenid")));
        if (other != null && other != u) throw fail("该微信已绑定其他账号");
        u.addProperty("wxOpenid", openId);
    }

    private String store(Part f, String userId) {
        String name = "u" + (a("uploads").size() + 1) + "-" + f.name().replaceAll("[^\\w.-]", "_"), url = url() + "/file/" + name;
        files.put(name, f.data());
        a("uploads").add(obj("name", name, "field", f.field(), "fileName", f.name(), "size", f.data().length, "url", url, "userId", userId, "createTime", now()));
        return url;
    }

    // ---- sites ----

    private JsonObject site(String siteNo) {
        JsonObject site = first("sites", x -> siteNo.equals(str(x, "siteNo")));
        if (site == null) throw new Fail(500, "物件不存在");
        return site;
    }

    private JsonObject siteById(String siteId) {
        JsonObject site = first("sites", x -> siteId.equals(str(x, "siteId")));
        if (site == null) throw fail("物件不存在");
        return site;
    }

    private static JsonObject member(JsonObject site, String userId) {
        return list(site, "users").stream().filter(m -> userId.equals(str(m, "appId"))).findFirst().orElse(null);
    }

    private static JsonObject mine(JsonObject site, String userId) {
        JsonObject m = member(site, userId);
        if (m == null) throw new Fail(500, "无权限");
        return m;
    }

    /** The member's grade on a partition: A arm and disarm, B arm only, C view only. */
    private static String grade(JsonObject m, String partition) {
        for (JsonObject g : list(m, "partitionList"))
            if (partition.equals(str(g, "partitionNumber")) && !str(g, "jurisdiction").isEmpty()) return str(g, "jurisdiction");
        return str(m, "jurisdiction");
    }

    private static boolean online(JsonObject site) { return !site.has("online") || site.get("online").getAsBoolean(); }

    /** The site as the member sees it (SiteBean's fields); children: its live partitions and outputs (none while offline). */
    private static JsonObject siteView(JsonObject site, JsonObject m, boolean children) {
        JsonObject v = site.deepCopy();
        for (String k : List.of("partList", "outputList", "cloudOutputList", "cloudAcDeviceList", "contacts", "users", "sitePassword", "online")) v.remove(k);
        v.addProperty("permission", str(m, "jurisdiction"));
        v.addProperty("videoPermission", str(m, "videoJurisdiction"));
        v.addProperty("purview", str(m, "purview"));
        v.addProperty("userId", num(str(m, "appId"), 0));
        v.addProperty("appCount", String.valueOf(list(site, "users").size()));
        JsonArray partitions = new JsonArray(), parts = new JsonArray(), outputs = new JsonArray();
        for (JsonObject p : list(site, "partList")) {
            partitions.add(partitionRow(site, p, null));
            parts.add(obj("partitionNumber", str(p, "partitionNumber"), "partitionName", str(p, "partitionName"), "partitionOCStatus",
                    str(p, "partitionOCStatus"), "permission", grade(m, str(p, "partitionNumber")), "siteId", str(site, "siteId")));
        }
        for (JsonObject x : list(site, "outputList")) outputs.add(obj("outputId", str(x, "outputId"), "outputStatus", str(x, "outputStatus"), "siteId", str(site, "siteId")));
        v.add("sitePartitionList", partitions);
        if (children) {
            v.add("partList", online(site) ? parts : new JsonArray());
            v.add("outputList", online(site) ? outputs : new JsonArray());
        }
        return v;
    }

    private static JsonObject partitionRow(JsonObject site, JsonObject p, String jurisdiction) {
        JsonObject row = obj("id", str(p, "partitionId"), "partitionId", str(p, "partitionId"), "partitionNumber", str(p, "partitionNumber"),
                "partitionName", str(p, "partitionName"), "siteNo", str(site, "siteNo"));
        if (jurisdiction != null) row.addProperty("jurisdiction", jurisdiction);
        return row;
    }

    /** Whether the site takes commands now; failures are code 500, which the app shows. */
    private static void controllable(JsonObject site, Req r) {
        if (!online(site)) throw new Fail(500, "物件不在线，操作失败");
        if (!"0".equals(str(site, "remoteControlEnabled"))) throw new Fail(500, "物件未开通远程控制");
        if (!r.get("password").isEmpty() && !r.get("password").equals(str(site, "sitePassword"))) throw new Fail(500, "密码错误");
    }

    /** Arm ("0") or disarm ("1") one partition, or with no number every partition the member's grades allow. */
    private JsonObject partStatusChange(Req r) {
        JsonObject site = site(r.get("siteNo")), m = mine(site, str(r.user, "id"));
        String to = r.get("partitionOCStatus"), number = r.get("partitionNumber");
        if (!to.matches("[01]")) throw new Fail(500, "无效的布撤防命令");
        controllable(site, r);
        List<JsonObject> all = list(site, "partList"), targets = new ArrayList<>();
        all.removeIf(p -> !number.isEmpty() && !number.equals(str(p, "partitionNumber")));
        if (all.isEmpty()) throw new Fail(500, "分区不存在");
        for (JsonObject p : all) if (grade(m, str(p, "partitionNumber")).matches(to.equals("0") ? "[AB]" : "A")) targets.add(p);
        if (targets.size() != all.size() && !number.isEmpty() || targets.isEmpty()) throw new Fail(500, to.equals("0") ? "无布防权限" : "无撤防权限");
        targets.forEach(p -> p.addProperty("partitionOCStatus", to));
        a("history").add(obj("id", nextId("history", "id"), "siteNo", str(site, "siteNo"), "partId", number,
                "partitionName", number.isEmpty() ? "" : str(targets.get(0), "partitionName"), "status", to,
                "operateUser", str(r.user, "userName"), "displayName", str(r.user, "displayName"), "createTime", now()));
        r.msg = (to.equals("0") ? "布防" : "撤防") + "成功";
        return null;
    }

    private String alarmToken(String userId, JsonObject site) {
        String key = userId + ":" + str(site, "siteNo");
        if (!o("alarmTokens").has(key)) o("alarmTokens").addProperty(key, "ac-" + token());
        return str(o("alarmTokens"), key);
    }

    private JsonObject siteUserView(JsonObject site, JsonObject m, String caller) {
        JsonObject u = user(str(m, "appId"));
        JsonArray parts = new JsonArray();
        for (JsonObject p : list(site, "partList")) {
            JsonObject g = list(m, "partitionList").stream().filter(x -> str(x, "partitionNumber").equals(str(p, "partitionNumber"))).findFirst().orElse(null);
            parts.add(partitionRow(site, p, str(g, "jurisdiction")));
        }
        return obj("id", str(m, "id"), "appId", str(m, "appId"), "userName", str(u, "userName"), "appUserName", str(u, "displayName"),
                "mobile", str(u, "mobile"), "siteId", str(site, "siteId"), "jurisdiction", str(m, "jurisdiction"), "videoJurisdiction",
                str(m, "videoJurisdiction"), "purview", str(m, "purview"), "siteName", str(site, "siteName"), "siteNo", str(site, "siteNo"),
                "userId", caller, "partitionList", parts);
    }

    /** add, update or delete a site user: admins only (purview 1, 2); only the super admin (1) touches admins. */
    private void siteUserChange(String op, Req r) {
        JsonObject site = siteById(r.get("siteId")), me = mine(site, str(r.user, "id"));
        boolean superAdmin = str(me, "purview").equals("1"), add = op.equals("add");
        if (!superAdmin && !str(me, "purview").equals("2")) throw fail("无权限");
        JsonObject target = !add || !r.get("appId").isEmpty() ? user(r.get("appId")) : first("users", u -> r.get("userName").equals(str(u, "userName")));
        if (target == null) throw fail("用户不存在");
        JsonObject row = member(site, str(target, "id"));
        if (add == (row != null)) throw fail(add ? "该用户已是物件用户" : "该用户不是物件用户");
        if (row != null && !superAdmin && !str(row, "purview").equals("0")) throw fail("无权限");
        if (op.equals("delete")) {
            if (row == me) throw fail("不能删除自己");
            site.getAsJsonArray("users").remove(row);
            return;
        }
        String purview = r.get("purview").isEmpty() ? "0" : r.get("purview"), grade = r.get("jurisdiction").isEmpty() ? "C" : r.get("jurisdiction");
        if (!purview.matches("[012]") || !grade.matches("[ABC]") || !r.get("videoJurisdiction").matches("[01]")) throw fail("权限参数错误");
        if (!superAdmin && !purview.equals("0")) throw fail("无权限");
        if (row == null) {
            int max = 0;
            for (JsonObject x : list(s, "sites")) for (JsonObject y : list(x, "users")) max = Math.max(max, num(str(y, "id"), 0));
            site.getAsJsonArray("users").add(row = obj("id", String.valueOf(max + 1), "appId", str(target, "id")));
        }
        JsonArray grants = new JsonArray();
        if (r.body.get("partitionList") instanceof JsonArray sent) for (JsonElement e : sent) {
            String n = str(e.getAsJsonObject(), "partitionNumber"), j = str(e.getAsJsonObject(), "jurisdiction");
            if (!j.matches("[ABC]?")) throw fail("分区权限参数错误");
            if (!j.isEmpty() && list(site, "partList").stream().anyMatch(p -> n.equals(str(p, "partitionNumber"))))
                grants.add(obj("partitionNumber", n, "jurisdiction", j));
        }
        row.add("partitionList", grants);
        for (String[] kv : new String[][]{{"purview", purview}, {"jurisdiction", grade}, {"videoJurisdiction", r.get("videoJurisdiction")}})
            row.addProperty(kv[0], kv[1]);
    }

    private void updateContacts(Req r) {
        JsonObject site = site(r.get("siteNo"));
        if (str(mine(site, str(r.user, "id")), "purview").equals("0")) throw fail("无权限");
        if (!(r.body.get("siteContactList") instanceof JsonArray sent)) throw fail("联系人列表为空");
        int max = 0;
        for (JsonObject x : list(s, "sites")) for (JsonObject c : list(x, "contacts")) max = Math.max(max, num(str(c, "id"), 0));
        JsonArray out = new JsonArray();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement e : sent) {
            JsonObject c = e.getAsJsonObject();
            int n = num(str(c, "contactId"), 0);
            if (n < 1 || n > 99) throw fail("序号应为1-99");
            if (!seen.add(n)) throw fail("序号重复: " + n);
            if (str(c, "contactName").isBlank()) throw fail("联系人姓名不能为空");
            if (str(c, "contactTel").isBlank() && str(c, "contactTel1").isBlank()) throw fail("联系电话不能为空");
            out.add(obj("id", str(c, "id").isEmpty() ? String.valueOf(++max) : str(c, "id"), "contactId", String.valueOf(n),
                    "contactName", str(c, "contactName"), "contactTel", str(c, "contactTel"), "contactTel1", str(c, "contactTel1")));
        }
        site.add("contacts", out);
    }

    // ---- orders ----

    private JsonObject order(Req r) {
        JsonObject x = first("orders", y -> r.get("orderId").equals(str(y, "orderId")) && str(y, "userId").equals(str(r.user, "id")));
        if (x == null) throw fail("工单不存在");
        return x;
    }

    /** A new order (status 1 pending) with up to three pictures; "message" tells of a time outside the work hours. */
    private JsonObject createOrder(Req r) {
        self(r, "userId");
        String me = str(r.user, "id"), dev = r.get("deviceId"), id = nextId("orders", "orderId");
        int type = num(r.get("orderType"), -1), sub = num(r.get("orderSubType"), -1);
        JsonObject t = first("orderTypes", x -> num(str(x, "id"), 0) == type && "0".equals(str(x, "parentId")));
        JsonObject st = first("orderTypes", x -> num(str(x, "id"), 0) == sub && num(str(x, "parentId"), 0) == type);
        if (t == null || st == null) throw fail("请选择服务类型");
        if (r.get("fixWhat").isBlank()) throw fail("请输入问题描述");
        if (r.files.size() > 3) throw fail("最多上传3张图片");
        JsonObject site = first("sites", x -> (dev.equals(str(x, "siteId")) || dev.equals(str(x, "siteNo"))) && member(x, me) != null);
        JsonObject x = obj("orderId", id, "orderNo", "WO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", num(id, 0)),
                "userId", me, "deviceId", num(dev, 0), "siteNo", str(site, "siteNo"), "name", r.get("name"), "orderType", type,
                "orderSubType", sub, "orderTypeName", str(t, "typeName"), "fixReason", str(st, "typeName"), "fixWhat", r.get("fixWhat"),
                "orderStatus", 1, "createTime", now());
        for (int i = 0; i < 3; i++) x.addProperty("pic" + (i + 1), i < r.files.size() ? store(r.files.get(i), me) : "");
        a("orders").add(x);
        String hm = new SimpleDateFormat("HH:mm").format(new Date()), from = str(o("workHours"), "start"), to = str(o("workHours"), "end");
        return obj("orderId", id, "message", hm.compareTo(from) >= 0 && hm.compareTo(to) < 0 ? ""
                : "当前为非工作时间（工作时间 " + from + "-" + to + "），您的工单将在工作时间内尽快处理");
    }

    // ---- notifications ----

    private static boolean forUser(JsonObject n, String userId) {
        return "0".equals(str(n, "receiverType")) || str(n, "receiverId").equals(userId);
    }

    private static boolean read(JsonObject n, String userId) {
        return n.has("readBy") && n.getAsJsonArray("readBy").contains(new JsonPrimitive(userId));
    }

    private static void markRead(JsonObject n, String userId) {
        if (n == null || read(n, userId)) return;
        if (!n.has("readBy")) n.add("readBy", new JsonArray());
        n.getAsJsonArray("readBy").add(userId);
    }

    private JsonObject named(JsonObject n) {
        n.remove("readBy");
        n.addProperty("typeName", str(first("notificationTypes", t -> str(t, "id").equals(str(n, "type"))), "typeName"));
        return n;
    }

    // ---- JSON helpers ----

    private JsonObject o(String key) { return s.getAsJsonObject(key); }

    private JsonArray a(String key) { return s.getAsJsonArray(key); }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(String v, int def) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> l = new ArrayList<>();
        if (o != null && o.get(key) instanceof JsonArray x) x.forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private List<JsonObject> select(String key, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : list(s, key)) if (p.test(x)) l.add(x.deepCopy());
        return l;
    }

    private JsonObject first(String key, Predicate<JsonObject> p) {
        return list(s, key).stream().filter(p).findFirst().orElse(null);
    }

    private String nextId(String key, String field) {
        return String.valueOf(list(s, key).stream().mapToInt(x -> num(str(x, field), 0)).max().orElse(0) + 1);
    }

    /** Newest first by a time field ("yyyy-MM-dd HH:mm:ss" sorts as text), then the later added. */
    private static List<JsonObject> sorted(List<JsonObject> l, String field) {
        Collections.reverse(l);
        l.sort(Comparator.comparing((JsonObject x) -> str(x, field)).reversed());
        return l;
    }

    /** One page (from 1) and the total: {"totalCount":n,"list":[…]}. */
    private static JsonObject page(List<JsonObject> items, int page, int size) {
        JsonArray l = new JsonArray();
        size = Math.max(size, 1);
        for (int i = (Math.max(page, 1) - 1) * size; i < Math.min(items.size(), Math.max(page, 1) * size); i++) l.add(items.get(i));
        return obj("totalCount", items.size(), "list", l);
    }

    private static String now() { return time(System.currentTimeMillis()); }

    private static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    /** Turns the seed's "now-2d" / "now-3h" / "now-15m" into times before the start. */
    private static JsonElement relative(JsonElement e) {
        if (e instanceof JsonObject x) x.entrySet().forEach(en -> en.setValue(relative(en.getValue())));
        else if (e instanceof JsonArray x) for (int i = 0; i < x.size(); i++) x.set(i, relative(x.get(i)));
        else if (e instanceof JsonPrimitive x && x.isString() && RELATIVE.matcher(x.getAsString()).matches()) {
            Matcher m = RELATIVE.matcher(x.getAsString());
            m.matches();
            long unit = switch (m.group(2)) { case "d" -> 86_400_000L; case "h" -> 3_600_000L; default -> 60_000L; };
            return new JsonPrimitive(time(System.currentTimeMillis() - Long.parseLong(m.group(1)) * unit));
        }
        return e;
    }
}
