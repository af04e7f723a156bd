/*
 * Stand-in for the ride service's server (api.carpool.example) and AMap's web service: one small
 * HTTP server on 127.0.0.1 that AMap's search reaches as its HTTP proxy (useAsProxy sets
 * http.proxyHost / http.proxyPort), and the same answers over HTTPS, for the app, behind an HTTPS
 * proxy on a second port (https.proxyHost / https.proxyPort) that tunnels each CONNECT to a TLS
 * server. Its certificate, for api.carpool.example, is made by the JDK's keytool at start, and
 * useAsProxy has the JVM's HTTPS connections trust it alone. Requests come in proxy form (absolute
 * URL), or in origin form through the tunnel, and are answered by path: the
 * service's jobs (API.md), AMap's /v3/geocode/regeo and /v3/place/text whatever the host
 * (AMAP.md), files under /files/, and control requests under /control/ standing in for the driver
 * side, the SMS gateway and a new release. Data come from the class path (/server/*.json, *.html,
 * *.png, app.apk); users, SMS codes, orders and trips live in memory, and every answer is computed
 * from the request and that state. org.json is Android's (checked JSONException), so data are read
 * with opt* and answers built from maps.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServerStandIn {
    static final String BASE = "https://api.carpool.example/", FILES = BASE + "files/";
    static final int PAGE = 20, PLACED = 0, ASSIGNED = 1, ACCEPTED = 2, DONE = 3, CANCELLED = 4;
    static final String[] STATUS = {"已下单", "已指派司机", "司机已接受订单", "已完成", "已取消"};
    static final Set<String> WITH_USER = Set.of("getPassengerInfo", "passenger_accounts", "passenger_rental", "passenger_pay.job",
            "passenger_get_available_order", "passenger_get_order", "passenger_Itinerary", "passenger_comments", "passenger_get_available_comment");

    record City(long id, String name, String province, String pcode, String adcode, String citycode, long base, long perKm) {
        String shortName() { return name.replaceFirst("市$", ""); }
    }

    record Place(City c, int i, String name, String dist, String town, String addr, double lng, double lat) {
        String full() { return c.province + c.name + dist + town + addr; }
    }

    record Line(long lid, City from, City to, long base, long perKm) {}

    static class User { String uid, phone, name, truename; long money; }

    static class Trip {
        long itid, lid, price, total; // price: fen per person (intercity) or the fare (in-city); total: fen
        String uid, fromPlace, toPlace, tags = "", content = "";
        int type, num, status, driver = -1, star, polls;
        double fromLat, fromLng, toLat, toLng, km;
        boolean paid;
        LocalDateTime time;
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final SSLContext tls = tls();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "server-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<City> cities = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<List<String>> drivers, levels, cars;
    private final JSONArray companies;
    private final String phone;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, Trip> trips = new TreeMap<>(Comparator.reverseOrder()); // newest first
    private final Random random = new SecureRandom();
    private long nextUid = 10001, nextItid = 5001;
    private String version;

    private ServerStandIn(int port) throws Exception {
        JSONObject world = new JSONObject(text("world.json")), service = new JSONObject(text("service.json"));
        JSONArray cs = world.optJSONArray("cities"), ls = world.optJSONArray("lines"), us = service.optJSONArray("users");
        for (int k = 0; k < cs.length(); k++) {
            JSONObject o = cs.optJSONObject(k);
            City c = new City(o.optLong("id"), o.optString("name"), o.optString("province"), o.optString("pcode"), o.optString("adcode"),
                    o.optString("citycode"), o.optLong("base"), o.optLong("perKm"));
            cities.add(c);
            JSONArray ps = o.optJSONArray("places");
            for (int i = 0; i < ps.length(); i++) {
                JSONArray p = ps.optJSONArray(i);
                places.add(new Place(c, i, p.optString(0), p.optString(1), p.optString(2), p.optString(3), p.optDouble(4), p.optDouble(5)));
            }
        }
        for (int k = 0; k < ls.length(); k++) {
            JSONArray l = ls.optJSONArray(k);
            lines.add(new Line(l.optLong(0), city(l.optLong(1)), city(l.optLong(2)), l.optLong(3), l.optLong(4)));
        }
        drivers = strings(service.optJSONArray("drivers"));
        levels = strings(service.optJSONArray("levels"));
        cars = strings(service.optJSONArray("cars"));
        companies = service.optJSONArray("companies");
        phone = service.optString("phone");
        version = service.optString("version");
        for (int k = 0; k < us.length(); k++) seed(us.optJSONObject(k));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
        tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    pool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return; // stopped
                }
            }
        });
    }

    /** A key and a certificate for api.carpool.example, from the JDK's keytool, valid for two days. */
    private static SSLContext tls() throws Exception {
        Path store = Files.createTempDirectory("server-stand-in").resolve("tls.p12");
        char[] pass = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "api", "-keyalg", "EC", "-dname", "CN=api.carpool.example", "-ext", "san=dns:api.carpool.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12"), trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, pass); }
        Files.delete(store);
        Files.delete(store.getParent());
        trusted.load(null, null);
        trusted.setCertificateEntry("api", keys.getCertificate("api"));
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(trusted);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return c;
    }

    /** One CONNECT to the HTTPS proxy: its head is read and answered, then bytes go both ways to the TLS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The CONNECT line naming the target host is read and thrown away, so every tunnel
            // reaches this server's TLS port whatever host the app asks for, unlike an ordinary
            // HTTPS proxy, which connects to the host named in the CONNECT request.
            for (int c, breaks = 0; breaks < 4 && (c = in.read()) != -1; ) breaks = c == '\r' || c == '\n' ? breaks + 1 : 0;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            pool.execute(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the other direction has closed both
                }
            });
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // the app dropped the connection
        }
    }

    /** Loads the data and serves on 127.0.0.1:port, the HTTPS proxy on port + 1 (0: free ports). */
    public static ServerStandIn start(int port) {
        try {
            return new ServerStandIn(port);
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in could not start on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The HTTPS proxy's port. */
    public int tunnelPort() { return tunnel.getLocalPort(); }

    /**
     * Points the JVM's HTTP connections (AMap's) at this server and its HTTPS connections (the
     * app's) at the tunnel, trusting this server's certificate alone.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Server stand-in on 127.0.0.1:" + s.port() + " (use it as the HTTP proxy) and 127.0.0.1:" + s.tunnelPort()
                + " (the HTTPS proxy; its certificate is made for this run)");
    }

    static byte[] bytes(String name) throws IOException {
        try (InputStream in = ServerStandIn.class.getResourceAsStream("/server/" + name)) {
            if (in == null) throw new IOException("no /server/" + name + " on the class path");
            return in.readAllBytes();
        }
    }

    static String text(String name) throws IOException { return new String(bytes(name), StandardCharsets.UTF_8); }

    static List<List<String>> strings(JSONArray a) {
        List<List<String>> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            List<String> row = new ArrayList<>();
            for (int j = 0; j < a.optJSONArray(i).length(); j++) row.add(a.optJSONArray(i).optString(j));
            r.add(row);
        }
        return r;
    }

    /** A seeded user and a history generated from its description: both kinds, done (rated or not) and cancelled. */
    private void seed(JSONObject o) {
        User u = new User();
        u.uid = o.optString("uid");
        u.phone = o.optString("phone");
        u.name = o.optString("name");
        u.truename = o.optString("truename");
        u.money = o.optLong("money");
        users.put(u.uid, u);
        nextUid = Math.max(nextUid, Long.parseLong(u.uid) + 1);
        JSONObject h = o.optJSONObject("history");
        LocalDateTime t = LocalDateTime.parse(h.optString("first"));
        for (int i = 0; i < h.optInt("count"); i++, t = t.plusHours(h.optInt("hours"))) {
            Line l = i % 3 == 2 ? null : lines.get(i % lines.size());
            List<Place> from = placesOf(l == null ? cities.get(i % cities.size()) : l.from), to = l == null ? from : placesOf(l.to);
            Place a = from.get(i % from.size()), b = to.get((l == null ? i + 3 : i * 7) % to.size());
            Trip tr = order(u, l, l == null ? 1 : 1 + i % 3, -1, a.lat, a.lng, b.lat, b.lng, a.full(), b.full(), t);
            tr.status = i % 6 == 4 ? CANCELLED : DONE;
            if (tr.status == DONE) {
                tr.driver = i % drivers.size();
                if (i % 4 != 1) {
                    tr.star = 3 + i % 3;
                    tr.tags = levels.get(tr.star - 1).get(1);
                    tr.content = i % 2 == 0 ? "司机很准时，谢谢！" : "";
                }
            }
        }
    }

    /** A new placed trip; price: fen per person, given (> 0) or from the line, or the in-city fare of the start's city. */
    private Trip order(User u, Line l, int num, long price, double la, double lo, double la1, double lo1, String fp, String tp, LocalDateTime t) {
        Trip tr = new Trip();
        tr.itid = nextItid++;
        tr.uid = u.uid;
        tr.type = l == null ? 2 : 1;
        tr.lid = l == null ? 0 : l.lid;
        tr.num = num;
        tr.fromLat = la; tr.fromLng = lo; tr.toLat = la1; tr.toLng = lo1;
        tr.fromPlace = fp; tr.toPlace = tp;
        tr.km = km(la, lo, la1, lo1);
        City c = nearest(la, lo).c;
        tr.price = price > 0 ? price : l != null ? fare(l.base, l.perKm, tr.km) : fare(c.base, c.perKm, tr.km);
        tr.total = tr.type == 1 ? tr.price * num : tr.price;
        tr.time = t;
        trips.put(tr.itid, tr);
        return tr;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = Objects.toString(ex.getRequestURI().getPath(), "");
            Object r;
            try {
                synchronized (this) { r = answer(path, q); }
            } catch (RuntimeException e) { // a missing or malformed number in the request
                r = fail("参数错误：" + e.getMessage());
            }
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = r instanceof byte[] b ? b : new JSONObject((Map<?, ?>) r).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", !(r instanceof byte[]) ? "application/json; charset=utf-8" : path.endsWith(".png")
                    ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** "k=v&k2=v2", URL-decoded leniently (the app leaves POST values unencoded). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                String v = kv.substring(e + 1);
                try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException x) { /* a bare "%": keep it */ }
                m.put(kv.substring(0, e), v);
            }
        }
        return m;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object data) { return m("result", true, "data", data); }

    static Map<String, Object> done() { return m("result", true, "ErrorInfo", ""); }

    static Map<String, Object> fail(String info) { return m("result", false, "ErrorInfo", info); }

    private Object answer(String path, Map<String, String> q) throws IOException {
        String uid = q.getOrDefault("userid", "");
        User u = users.get(uid);
        Trip active = trips.values().stream().filter(t -> t.uid.equals(uid) && t.status < DONE).findFirst().orElse(null);
        String job = path.replaceFirst(".*/", "").replaceFirst("\\.php$", "");
        if (u == null && WITH_USER.contains(job)) return fail("用户不存在，请重新登录");
        if (path.startsWith("/files/"))
            return job.matches("[a-z0-9]+\\.(png|apk|html)") && ServerStandIn.class.getResource("/server/" + job) != null ? bytes(job) : null;
        switch (path) {
            // ------------------------------------------------ sign-in
            case "/api/sendyzm.php": {
                String mob = q.getOrDefault("mob", "");
                if (!mob.matches("1\\d{10}")) return fail("手机号格式不正确");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mob, code);
                System.out.println("SMS code for " + mob + ": " + code);
                return m("result", true, "ErrorInfo", "验证码已发送");
            }
            case "/api/login.php": {
                String mob = q.getOrDefault("username", "");
                if (codes.get(mob) == null || !codes.get(mob).equals(q.getOrDefault("yzm", "").trim())) return fail("验证码错误");
                codes.remove(mob);
                User user = users.values().stream().filter(x -> x.phone.equals(mob)).findFirst().orElse(null);
                if (user == null) {
                    user = new User();
                    user.uid = String.valueOf(nextUid++);
                    user.phone = mob;
                    user.name = "用户" + mob.substring(7);
                    user.truename = "";
                    users.put(user.uid, user);
                }
                return ok(m("uid", user.uid));
            }
            // ------------------------------------------------ release, service phone, pages, companies, car hire
            case "/AdroidApi/passenger_version.php":
                return m("result", true, "version", version, "url", FILES + "app.apk");
            case "/AdroidApi/passenger_get_phone.php":
                return ok(m("phone", phone));
            case "/AdroidApi/passenger_along.php":
                return "1".equals(q.get("id")) ? bytes("guide.html") : "3".equals(q.get("id")) ? bytes("law.html") : null;
            case "/AppPassenger/about.php":
                return bytes("about.html");
            case "/AdroidApi/Moudel/Menu.php": {
                List<Object> a = new ArrayList<>();
                for (int i = 0; i < companies.length(); i++)
                    a.add(m("mid", companies.optJSONObject(i).optLong("mid"), "name", companies.optJSONObject(i).optString("name")));
                return ok(a);
            }
            case "/DBMS/API/list.php":
            case "/DBMS/API/detail.php": {
                JSONObject c = null;
                for (int i = 0; i < companies.length(); i++)
                    if (String.valueOf(companies.optJSONObject(i).optLong("mid")).equals(q.get("mid"))) c = companies.optJSONObject(i);
                JSONArray ps = c == null ? new JSONArray() : c.optJSONArray("products");
                List<Object> a = new ArrayList<>();
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.optJSONObject(i);
                    if (path.contains("detail") && String.valueOf(i).equals(q.get("i")))
                        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p.optString("title") + "</title></head><body><h3>"
                                + p.optString("title") + "</h3><p>" + p.optString("descript") + "</p><p>" + c.optString("name") + "：￥"
                                + p.optString("price") + p.optString("unit") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    a.add(m("title", p.optString("title"), "descript", p.optString("descript"), "price", p.optString("price"),
                            "unit", p.optString("unit"), "tag", p.optString("tag"), "picurl", FILES + p.optString("pic"),
                            "url", BASE + "DBMS/API/detail.php?mid=" + q.get("mid") + "&i=" + i));
                }
                return path.contains("detail") ? null : a.isEmpty() ? fail("该公司暂无产品") : ok(a);
            }
            case "/AdroidApi/passenger_carinfo.php": {
                List<Object> a = new ArrayList<>();
                for (List<String> c : cars) a.add(m("id", Long.parseLong(c.get(0)), "name", c.get(1), "icon", FILES + c.get(2)));
                return ok(a);
            }
            case "/AdroidApi/passenger_rental.php": {
                String car = q.getOrDefault("car_type", "").trim();
                if (cars.stream().noneMatch(c -> c.get(0).equals(car) || c.get(1).equals(car))) return fail("没有该车型");
                if (!q.getOrDefault("number", "").trim().matches("0*[1-9]\\d{0,3}")) return fail("数量至少为1");
                System.out.println("Rental by " + uid + ": " + car + " x" + q.get("number").trim() + " " + q.getOrDefault("remark", ""));
                return done();
            }
            // ------------------------------------------------ account
            case "/AdroidApi/getPassengerInfo.php": {
                Map<String, Object> d = m("money", u.money, "name", u.name, "mobphone", u.phone,
                        "status", active == null ? "无订单" : STATUS[active.status], "type", active == null ? "" : kind(active));
                if (active != null) d.putAll(points(active, "itid", active.itid));
                return ok(d);
            }
            case "/AdroidApi/passenger_accounts.php":
                if (!"name".equals(q.get("action"))) return ok(m("truename", u.truename, "mobphone", u.phone, "name", u.name, "money", u.money));
                if (q.getOrDefault("truename", "").isBlank()) return fail("姓名不能为空");
                u.truename = q.get("truename").trim();
                return done();
            // ------------------------------------------------ cities, lines, prices
            case "/AdroidApi/passenger_get_fromCity_list.php": {
                List<Object> a = new ArrayList<>();
                for (City c : cities) a.add(m("from_city_name", c.name, "from_city_id", c.id));
                return ok(a);
            }
            case "/AdroidApi/passenger_GetToCity.php": {
                List<Object> a = new ArrayList<>();
                for (Line l : lines)
                    if (String.valueOf(l.from.id).equals(q.getOrDefault("from_city_id", "").trim())) a.add(m("to_city_name", l.to.name, "to_city_id", l.to.id, "lid", l.lid));
                return a.isEmpty() ? fail("该城市暂未开通线路") : ok(a);
            }
            case "/AdroidApi/passenger_get_cityid.php": {
                City c = tagged(q.get("addr"));
                return c == null ? fail("当前城市暂未开通服务") : ok(m("cid", c.id, "name", c.name));
            }
            case "/AdroidApi/passenger_get_price.php": {
                double k = km(num(q, "lat"), num(q, "lng"), num(q, "lat1"), num(q, "lng1"));
                Line l = "1".equals(q.get("type")) ? line(q.get("lid")) : null;
                City c = "1".equals(q.get("type")) ? null : tagged(q.get("cityname"));
                if (l == null && c == null) return fail("1".equals(q.get("type")) ? "线路不存在" : "该城市暂未开通市内约车");
                return ok(m("kilo", k, "money", l != null ? fare(l.base, l.perKm, k) : fare(c.base, c.perKm, k)));
            }
            // ------------------------------------------------ orders
            case "/AdroidApi/passenger_pay.job.php": {
                if (active != null) return fail("您还有未完成的订单");
                String type = q.getOrDefault("type", "");
                Line l = line(q.get("line"));
                if (!type.equals("1") && !type.equals("2") || type.equals("1") && l == null) return fail(type.equals("1") ? "线路不存在" : "订单类型错误");
                if (type.equals("2")) l = null;
                int n = l == null ? 1 : (int) num(q, "num");
                if (n < 1) return fail("人数至少为1");
                double la = num(q, "from_lat"), lo = num(q, "from_lng"), la1 = num(q, "to_lat"), lo1 = num(q, "to_lng");
                long price = l == null ? -1 : q.containsKey("price") ? Math.round(num(q, "price")) : fare(l.base, l.perKm, km(la, lo, la1, lo1));
                if (l != null && (price <= 0 || u.money < price * n)) return fail(price <= 0 ? "价格错误" : "余额不足，请先充值");
                Trip tr = order(u, l, n, price, la, lo, la1, lo1, q.getOrDefault("from_place", ""), q.getOrDefault("to_place", ""), LocalDateTime.now());
                if (l != null) u.money -= tr.total; // intercity seats are paid from the balance, in-city rides online to the driver
                return m("result", true, "ErrorInfo", "", "data", m("itid", tr.itid));
            }
            case "/AdroidApi/passenger_get_available_order.php": {
                Map<String, Object> d = m("status", active == null ? "暂未下单" : active.status == ACCEPTED ? "司机已接受订单" : "存在有效订单,正在为你配单",
                        "if_del", active != null && active.status == PLACED);
                if (active != null) d.put("itid", active.itid);
                return ok(d);
            }
            case "/AdroidApi/cancel_itinerary.php": {
                Trip tr = trip(q.get("itid"));
                if (tr == null || tr.status != PLACED)
                    return fail(tr == null ? "订单不存在" : tr.status == CANCELLED ? "订单已取消" : tr.status == DONE ? "行程已结束，无法取消" : "已为您指派司机，无法取消");
                tr.status = CANCELLED;
                if (tr.type == 1) users.get(tr.uid).money += tr.total;
                return done();
            }
            case "/AdroidApi/passenger_get_order.php": {
                if (active == null || active.status != ACCEPTED) return fail("暂无进行中的行程");
                // the driver comes 0.4 km nearer at each poll
                double juli = Math.max(0, Math.round(12 + 8 * active.driver - 4 * active.polls++) / 10.0);
                Map<String, Object> d = driver(active);
                d.putAll(points(active, "juli", juli + "公里", "costtime", Math.round(juli * 3) + "分钟", "kilometers", active.km, "num", active.num,
                        "total", (double) active.total, "itid", active.itid,
                        "info", active.paid ? "司机已确认为线上支付" : juli == 0 ? "司机已到达上车点" : "司机正在赶来"));
                return ok(d);
            }
            // ------------------------------------------------ trips and ratings
            case "/AdroidApi/passenger_Itinerary.php": {
                int page = (int) num(q, "page");
                List<Trip> mine = trips.values().stream().filter(t -> t.uid.equals(uid)).toList();
                List<Object> a = new ArrayList<>();
                for (int i = Math.max(0, (page - 1) * PAGE); i < Math.min(mine.size(), page * PAGE); i++) {
                    Trip t = mine.get(i);
                    a.add(m("itid", t.itid, "from_place", t.fromPlace, "to_place", t.toPlace, "type", kind(t),
                            "posttime_dis", t.time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                            "status_dis", t.status == PLACED ? "已下单" : t.status < DONE ? "正在等待配单" : STATUS[t.status],
                            "comment", t.status == CANCELLED ? "无需评价" : t.star > 0 ? "已评价" : "暂未评价"));
                }
                return a.isEmpty() ? fail("没有更多行程了") : ok(m("list", a, "page", page, "total", mine.size()));
            }
            case "/AdroidApi/passenger_Itinerary_detail.php":
            case "/AdroidApi/passenger_tag.php": {
                Trip t = trip(q.get("id"));
                if (t == null) return fail("行程不存在");
                Map<String, Object> d = driver(t);
                if (path.contains("tag")) {
                    List<Object> list = new ArrayList<>();
                    for (int s = 1; s <= 5; s++) list.add(m("star", s, "opin", levels.get(s - 1).get(0), "tags", levels.get(s - 1).subList(1, levels.get(s - 1).size())));
                    d.put("list", list);
                } else d.putAll(m("kilometers", t.km, "num", t.num, "money", t.total, "from_place", t.fromPlace, "to_place", t.toPlace,
                        "star", t.star, "tags", Arrays.asList(t.tags.trim().split("\\s+")), "content", t.content, "type", kind(t), "status_dis", STATUS[t.status],
                        "opin", t.star > 0 ? levels.get(t.star - 1).get(0) : t.status == CANCELLED ? "订单已取消" : "暂未评价"));
                return ok(d);
            }
            case "/AdroidApi/passenger_comments.php": {
                Trip t = trip(q.get("id"));
                String star = q.getOrDefault("star", "").trim();
                String why = t == null || !t.uid.equals(uid) ? "行程不存在" : t.status == CANCELLED ? "已取消的行程无法评价"
                        : t.status != DONE ? "行程尚未结束，暂不能评价" : t.star > 0 ? "该行程已评价" : !star.matches("[1-5]") ? "评分须为1到5星" : null;
                if (why != null) return fail(why);
                t.star = Integer.parseInt(star);
                t.tags = q.getOrDefault("tags", "").trim();
                t.content = q.getOrDefault("content", "").trim();
                return done();
            }
            case "/AdroidApi/passenger_get_available_comment.php": {
                for (Trip t : trips.values()) if (t.uid.equals(uid) && t.status == DONE && t.star == 0) return ok(m("itid", t.itid));
                return fail("暂无待评价的行程");
            }
            // ------------------------------------------------ AMap's web service
            case "/v3/geocode/regeo": {
                // No key parameter is looked at here, unlike AMap's web service, which refuses a
                // request without a valid key. A location that is missing, has no comma or is not
                // numeric throws, and handle then answers with result false and ErrorInfo rather
                // than AMap's error form with status "0".
                String[] ll = q.getOrDefault("location", "").split(",");
                double lng = Double.parseDouble(ll[0].trim()), lat = Double.parseDouble(ll[1].trim());
                // Any coordinate, however far from the cities in world.json, is described by the
                // nearest loaded place, unlike AMap, which describes the actual spot.
                // Neighborhood, building, business areas and towncode always come back empty.
                Place p = nearest(lat, lng);
                City c = p.c;
                Map<String, Object> comp = m("country", "中国", "province", c.province, "city", c.name, "citycode", c.citycode,
                        "district", p.dist, "adcode", c.adcode, "township", p.town, "towncode", "", "neighborhood", m("name", List.of(), "type", List.of()),
                        "building", m("name", List.of(), "type", List.of()), "businessAreas", List.of(),
                        "streetNumber", m("street", p.addr, "number", "", "location", p.lng + "," + p.lat, "direction", "",
                                "distance", String.valueOf(Math.round(km(lat, lng, p.lat, p.lng) * 1000))));
                return m("status", "1", "info", "OK", "infocode", "10000", "regeocode", m("formatted_address", p.full(), "addressComponent", comp));
            }
            case "/v3/place/text": {
                // The key parameter is ignored here as well, unlike AMap, which needs a valid one.
                String kw = q.getOrDefault("keywords", "").trim();
                City c = cityNamed(q.get("city"));
                for (City x : cities) if (c == null && kw.startsWith(x.shortName())) c = x;
                if (c != null) kw = kw.startsWith(c.name) ? kw.substring(c.name.length()) : kw.startsWith(c.shortName()) ? kw.substring(c.shortName().length()) : kw;
                String rest = kw.trim();
                City city = c;
                // Only the places loaded from world.json are searched, and only by plain substring
                // of their name or street address, unlike AMap's search, which covers its whole
                // POI data.
                List<Place> hits = places.stream().filter(p -> (city == null || p.c == city) && (p.name.contains(rest) || p.addr.contains(rest))).toList();
                int size = Math.max(1, Math.min(50, Integer.parseInt(q.getOrDefault("offset", "20").trim())));
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1").trim()));
                List<Object> pois = new ArrayList<>();
                // Every POI gets the same fixed type and typecode, and empty tel and distance,
                // unlike AMap, which gives each POI its own category and details.
                for (Place p : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size)))
                    pois.add(m("id", "B0" + p.c.adcode + String.format("%03d", p.i), "name", p.name, "type", "地名地址信息;普通地名;普通地名",
                            "typecode", "190100", "address", p.addr, "location", p.lng + "," + p.lat, "tel", List.of(), "distance", List.of(),
                            "pname", p.c.province, "cityname", p.c.name, "adname", p.dist, "pcode", p.c.pcode, "citycode", p.c.citycode, "adcode", p.c.adcode));
                return m("status", "1", "count", String.valueOf(hits.size()), "info", "OK", "infocode", "10000",
                        "suggestion", m("keywords", List.of(), "cities", List.of()), "pois", pois);
            }
            // ------------------------------------------------ control: the driver side, the SMS gateway, a new release
            case "/control/assign":
            case "/control/accept":
            case "/control/pay":
            case "/control/finish": {
                if (u == null || active == null) return fail("该用户没有进行中的订单");
                int st = active.status;
                if (job.equals("assign") && st != PLACED || job.equals("accept") && st > ASSIGNED || job.equals("finish") && st != ACCEPTED
                        || job.equals("pay") && (st != ACCEPTED || active.type != 2))
                    return fail("订单" + active.itid + "（" + kind(active) + "，" + STATUS[st] + "）不能" + job);
                if (active.driver < 0) active.driver = (int) (active.itid % drivers.size());
                if (job.equals("pay")) active.paid = true;
                else active.status = job.equals("assign") ? ASSIGNED : job.equals("accept") ? ACCEPTED : DONE;
                return m("result", true, "itid", active.itid, "status", STATUS[active.status], "paid", active.paid);
            }
            case "/control/code": {
                String c = codes.get(q.getOrDefault("mob", ""));
                return c == null ? fail("该手机号没有待用的验证码") : m("result", true, "code", c);
            }
            case "/control/version":
                version = q.getOrDefault("v", version);
                return m("result", true, "version", version);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    static double num(Map<String, String> q, String k) {
        if (q.get(k) == null) throw new IllegalArgumentException("缺少" + k);
        return Double.parseDouble(q.get(k).trim());
    }

    /** Great-circle distance in km, to 0.1 km. */
    static double km(double la, double lo, double la1, double lo1) {
        double p = Math.toRadians(la1 - la) / 2, l = Math.toRadians(lo1 - lo) / 2;
        double h = Math.sin(p) * Math.sin(p) + Math.cos(Math.toRadians(la)) * Math.cos(Math.toRadians(la1)) * Math.sin(l) * Math.sin(l);
        return Math.round(2 * 6371.0 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    static long fare(long base, long perKm, double km) { return base + Math.round(perKm * km); }

    static String kind(Trip t) { return t.type == 1 ? "城际拼车" : "市内约车"; }

    private Place nearest(double lat, double lng) {
        return places.stream().min(Comparator.comparingDouble(p -> Math.pow(p.lat - lat, 2) + Math.pow((p.lng - lng) * Math.cos(Math.toRadians(lat)), 2))).orElseThrow();
    }

    private List<Place> placesOf(City c) { return places.stream().filter(p -> p.c == c).toList(); }

    private City city(long id) { return cities.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    /** A city by its name with or without 市, its citycode or adcode. */
    private City cityNamed(String name) {
        String n = name == null ? "" : name.trim().replaceFirst("市$", "");
        return cities.stream().filter(c -> !n.isEmpty() && (c.shortName().equals(n) || c.citycode.equals(n) || c.adcode.equals(n))).findFirst().orElse(null);
    }

    /** The city of a tagged address "@sheng@P@shi@CITY@qu@D@zhen@T@addr@A". */
    private City tagged(String addr) {
        int s = addr == null ? -1 : addr.indexOf("@shi@"), e = s < 0 ? -1 : addr.indexOf('@', s + 5);
        return s < 0 ? null : cityNamed(addr.substring(s + 5, e < 0 ? addr.length() : e));
    }

    private Line line(String lid) {
        return lines.stream().filter(l -> String.valueOf(l.lid).equals(Objects.toString(lid, "").trim())).findFirst().orElse(null);
    }

    private Trip trip(String id) {
        return id == null || !id.trim().matches("\\d{1,18}") ? null : trips.get(Long.parseLong(id.trim()));
    }

    private Map<String, Object> driver(Trip t) {
        List<String> d = t.driver < 0 ? List.of("暂无司机", "", "", "", "") : drivers.get(t.driver);
        return m("driver_name", d.get(0), "car_code", d.get(1), "car_color", d.get(2), "car_brand", d.get(3), "driver_mobphone", d.get(4));
    }

    static Map<String, Object> points(Trip t, Object... more) {
        Map<String, Object> d = m(more);
        d.putAll(m("from_lat", t.fromLat, "from_lng", t.fromLng, "to_lat", t.toLat, "to_lng", t.toLng));
        return d;
    }
}
