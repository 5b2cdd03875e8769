/* Stand-in for the app's server: the WeatherService calls under /hydro/ and /rain/, the sign and rain images, and the /demo/websocket push, all computed from data.json. */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HydroServer extends Dispatcher {

    static class Data {
        String appVersion;
        int tokenLifetimeMinutes;
        double hourAlarmMm;
        Map<String, Double> windowAlarmMm;
        List<String> subCentre;
        Map<String, List<String>> zones;
        List<String> towns;
        List<String> inviteCodes;
        List<RainData.Station> stations;
        List<User> users;
        List<Warning> warnings;
    }

    static class User {
        String roleId;
        String clientId;
        String userName;
        String password;
        String trueName;
        int registeredDaysAgo;
        List<Integer> activeDaysAgo = new ArrayList<>();
        List<String> towns = new ArrayList<>();
        Set<Integer> read = new HashSet<>();
        transient LocalDate registered;
        transient Set<LocalDate> active = new HashSet<>();
    }

    static class Warning {
        int q_id;
        int hoursAgo;
        int statu;
        String signImg;
        String title;
        String warningInfo;
        String defenseS;
        String fbdepartment;
        String singer;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Map<String, Long> tokenIssued = new HashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, byte[]> rainImages = new LinkedHashMap<>();
    private final long tokenLifetime;
    private long started;
    private RainData rain;
    private MockWebServer server;

    /** Reads the data set: system property hydro.server.data, else stubs/server/data.json. */
    public HydroServer() throws IOException {
        Path path = Paths.get(System.getProperty("hydro.server.data", "stubs/server/data.json"));
        InputStream in = Files.exists(path) ? Files.newInputStream(path) : HydroServer.class.getResourceAsStream("data.json");
        if (in == null) {
            throw new IOException("no data set at " + path.toAbsolutePath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        tokenLifetime = data.tokenLifetimeMinutes * 60000L;
    }

    public static void main(String[] args) throws Exception {
        HydroServer hydro = new HydroServer();
        System.out.println(hydro.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088));
        Thread.currentThread().join();
    }

    /** Starts on a free port; returns the root URL to put in system property hydro.server. */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        started = System.currentTimeMillis();
        rain = new RainData(data.stations, started);
        LocalDate today = LocalDate.now();
        for (User u : data.users) {
            u.registered = today.minusDays(u.registeredDaysAgo);
            for (int d : u.activeDaysAgo) {
                u.active.add(today.minusDays(d));
            }
        }
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return root();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Registers a device by client id (as an invite code would) and returns its role id. */
    public synchronized String registerClient(String clientId) {
        User known = byClient(clientId);
        return known != null ? known.roleId : addUser(clientId, clientId, "").roleId;
    }

    /** A fresh token for the user, as login would give. */
    public synchronized String issueToken(String roleId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenIssued.put(token, System.currentTimeMillis());
        tokenUser.put(token, roleId);
        return token;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> seg = url.pathSegments();
        String path = String.join("/", seg);
        Map<String, String> p = params(request);
        long now = System.currentTimeMillis();
        try {
            if (path.equals("demo/websocket")) {
                return new MockResponse().withWebSocketUpgrade(socket);
            }
            if (seg.size() == 4 && (seg.get(0).equals("hydro") || seg.get(0).equals("api")) && path.contains("/image/yjimgs/")) {
                return image(RainData.png(signImage(seg.get(3))));
            }
            if (seg.size() == 2 && seg.get(0).equals("rain") && seg.get(1).endsWith(".png")) {
                byte[] png = rainImages.get(seg.get(1));
                return png == null ? new MockResponse().setResponseCode(404) : image(png);
            }
            switch (path) {
                case "hydro/login": return json(login(p.get("clientId"), p.get("userName"), p.get("password")));
                case "hydro/appVersion": return json(envelope(1, null, Map.of("version", data.appVersion)));
                case "hydro/register": return json(register(p));
                case "hydro/registerByCode": return json(registerByCode(p.get("code"), p.get("clientId")));
                case "hydro/refreshToken": return text(refresh(p.get("token")));
                default: break;
            }
            String token = request.getHeader("token");
            if (token == null || !tokenIssued.containsKey(token)) {
                return text("ERROR_TOKEN_INVALID");
            }
            if (now - tokenIssued.get(token) > tokenLifetime) {
                return text("ERROR_TOKEN_REFRESH");
            }
            User me = byRole(tokenUser.get(token));
            switch (path) {
                case "hydro/siteList": return json(envelope(1, null, siteList()));
                case "hydro/townList": return json(envelope(1, null, data.towns));
                case "hydro/pointRain": return json(envelope(1, null, rain.pointRain(
                        Double.parseDouble(p.get("lon")), Double.parseDouble(p.get("lat")), now)));
                case "hydro/weatherWarning": return json(envelope(1, null, warnings(me, true, 1, Integer.MAX_VALUE)));
                case "hydro/warnings": return json(userWarnings(p));
                case "hydro/markAllRead": return json(markRead(p.get("userRoleId"), p.get("msgId")));
                case "hydro/readWarning": return json(markRead(p.get("userRoleId"), p.get("msgId")));
                case "hydro/rainWarnings": return json(rainWarnings(me, p, now));
                case "hydro/userStatistic": return json(envelope(1, null, statistics()));
                case "hydro/rainData": return json(rainData(p.get("site"), now));
                case "rain/rainImage": return text(rainImage(p));
                default: break;
            }
            long start = RainData.parseTime(p.get("start"));
            long end = RainData.parseTime(p.get("end"));
            switch (path) {
                case "rain/siteRainfall": return json(rain.siteRainfall(start, end, data.windowAlarmMm));
                case "rain/officeCultureRain": return json(envelope(1, null, officeCulture(start, end)));
                case "rain/areaRainReport": return json(envelope(1, null, rain.areaReport(start, end, data.subCentre)));
                case "rain/hourlyRainMax": return json(envelope(1, null, rain.hourlyMax(start, end, codes(p.get("sites")))));
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (RuntimeException | IOException e) {
            return path.equals("rain/rainImage") ? text("0") : path.equals("rain/siteRainfall") ? text("{}")
                    : json(envelope(0, "bad request", null));
        }
    }

    // users and tokens

    private Map<String, Object> login(String clientId, String userName, String password) {
        User u = byClient(clientId);
        if (userName != null && !userName.isEmpty()) {
            u = byName(userName);
            if (u == null || u.password == null || !u.password.equals(password)) {
                return envelope(0, "用户名或密码错误", null);
            }
        }
        if (u == null) {
            return envelope(1, "未注册", null);
        }
        u.active.add(LocalDate.now());
        return envelope(1, null, "{'id':'" + u.roleId + "','tk':'" + issueToken(u.roleId) + "'}");
    }

    private String refresh(String token) {
        String roleId = token == null ? null : tokenUser.get(token);
        if (roleId == null) {
            return "";
        }
        byRole(roleId).active.add(LocalDate.now());
        return issueToken(roleId);
    }

    private Map<String, Object> register(Map<String, String> p) {
        String name = p.getOrDefault("userName", "");
        if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return envelope(0, "注册失败", null);
        }
        if (byName(name) != null) {
            return envelope(2, "用户名已存在", null);
        }
        String addr = p.getOrDefault("addr", "");
        if (!addr.isEmpty() && !data.towns.contains(addr)) {
            return envelope(4, "站点不存在", null);
        }
        User u = addUser("", name, p.getOrDefault("trueName", ""));
        u.password = p.get("password");
        if (!addr.isEmpty()) {
            u.towns.add(addr);
        }
        return envelope(1, "注册成功", null);
    }

    private Map<String, Object> registerByCode(String code, String clientId) {
        if (code == null || !data.inviteCodes.contains(code.trim())) {
            return envelope(0, "邀请码无效", null);
        }
        if (clientId == null || clientId.isEmpty()) {
            return envelope(0, "无法识别设备", null);
        }
        if (byClient(clientId) != null) {
            return envelope(0, "该设备已注册", null);
        }
        addUser(clientId, clientId, "");
        return envelope(1, "注册成功", null);
    }

    private User addUser(String clientId, String userName, String trueName) {
        User u = new User();
        u.roleId = String.valueOf(data.users.size() + 1);
        u.clientId = clientId;
        u.userName = userName;
        u.trueName = trueName;
        u.registered = LocalDate.now();
        data.users.add(u);
        return u;
    }

    private User byClient(String clientId) {
        for (User u : data.users) {
            if (clientId != null && !clientId.isEmpty() && clientId.equals(u.clientId)) {
                return u;
            }
        }
        return null;
    }

    private User byName(String userName) {
        for (User u : data.users) {
            if (userName.equals(u.userName)) {
                return u;
            }
        }
        return null;
    }

    private User byRole(String roleId) {
        for (User u : data.users) {
            if (u.roleId.equals(roleId)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> statistics() {
        LocalDate today = LocalDate.now();
        int addDay = 0, addMonth = 0, activeMonth = 0;
        for (User u : data.users) {
            addDay += u.registered.equals(today) ? 1 : 0;
            addMonth += u.registered.withDayOfMonth(1).equals(today.withDayOfMonth(1)) ? 1 : 0;
            for (LocalDate d : u.active) {
                if (d.withDayOfMonth(1).equals(today.withDayOfMonth(1))) {
                    activeMonth++;
                    break;
                }
            }
        }
        List<Map<String, Object>> near7 = new ArrayList<>();
        for (int back = 7; back >= 1; back--) {
            LocalDate day = today.minusDays(back);
            int count = 0;
            for (User u : data.users) {
                count += u.active.contains(day) ? 1 : 0;
            }
            near7.add(Map.of("count", count, "time", day.toString()));
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("totalNum", data.users.size());
        o.put("addDayNum", addDay);
        o.put("addMonthNum", addMonth);
        o.put("activityMonthNum", activeMonth);
        o.put("near7DayData", near7);
        return o;
    }

    // warnings

    /** Weather warnings newest first; msg_id is the warning's id while unread by the user, else 0. */
    private List<Map<String, Object>> warnings(User user, boolean currentOnly, int page, int pageSize) {
        List<Warning> sorted = new ArrayList<>(data.warnings);
        sorted.sort((a, b) -> Integer.compare(a.hoursAgo, b.hoursAgo));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Warning w : sorted) {
            if (currentOnly && w.statu != 1) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("q_id", w.q_id);
            m.put("msg_id", user == null || user.read.contains(w.q_id) ? 0 : w.q_id);
            m.put("title", w.title);
            m.put("warningInfo", w.warningInfo);
            m.put("defenseS", w.defenseS);
            m.put("fb_time", RainData.time(started - w.hoursAgo * RainData.HOUR));
            m.put("fbdepartment", w.fbdepartment);
            m.put("singer", w.singer);
            m.put("signImg", w.signImg);
            m.put("statu", w.statu);
            list.add(m);
        }
        return page(list, page, pageSize);
    }

    private Map<String, Object> userWarnings(Map<String, String> p) {
        User u = byRole(p.get("userRoleId"));
        if (u == null) {
            return envelope(0, "用户不存在", null);
        }
        return envelope(1, null, warnings(u, false, Integer.parseInt(p.get("page")), Integer.parseInt(p.get("pageSize"))));
    }

    /** msgId "0" marks all of the user's warnings read, any other id that one. */
    private Map<String, Object> markRead(String roleId, String msgId) {
        User u = byRole(roleId);
        if (u == null || msgId == null) {
            return envelope(0, "用户不存在", null);
        }
        for (Warning w : data.warnings) {
            if (msgId.equals("0") || msgId.equals(String.valueOf(w.q_id))) {
                u.read.add(w.q_id);
            }
        }
        return envelope(1, null, null);
    }

    private Map<String, Object> rainWarnings(User me, Map<String, String> p, long now) {
        List<Map<String, Object>> list = page(rain.liveWarnings(me == null ? null : me.towns, data.hourAlarmMm, now),
                Integer.parseInt(p.get("pageNumber")), Integer.parseInt(p.get("pageSize")));
        Map<String, Object> o = new HashMap<>();
        o.put("list", list.isEmpty() ? null : list);
        return envelope(1, null, o);
    }

    /** The sign picture: a solid square in the colour its name gives. */
    private static BufferedImage signImage(String name) {
        String n = name.toLowerCase();
        int rgb = n.contains("red") ? 0xE53935 : n.contains("orange") ? 0xFB8C00 : n.contains("yellow") ? 0xFDD835
                : n.contains("blue") ? 0x1E88E5 : 0x9E9E9E;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, 64, 64, pixels, 0, 64);
        return img;
    }

    // stations and rain

    private List<Map<String, Object>> siteList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (RainData.Station s : data.stations) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("site", s.site);
            m.put("siteName", s.siteName);
            m.put("addr", s.addr);
            m.put("direction", s.direction);
            m.put("lat", s.lat);
            m.put("lon", s.lon);
            m.put("serverType", s.serverType);
            m.put("blank", s.blank);
            list.add(m);
        }
        return list;
    }

    private Map<String, Object> rainData(String site, long now) {
        RainData.Station s = site == null ? null : rain.station(site);
        return s == null ? envelope(0, "站点不存在", null) : envelope(1, null, rain.last24(s, now));
    }

    private Map<String, Object> officeCulture(long start, long end) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> zone : data.zones.entrySet()) {
            Double avg = rain.average(zone.getValue(), start, end);
            o.put(zone.getKey(), avg == null ? new ArrayList<>() : List.of(Map.of("yl", avg)));
        }
        return o;
    }

    /** "0" on a bad request, "2" when the window has no rain, else the name of the PNG under /rain/. */
    private String rainImage(Map<String, String> p) throws IOException {
        long start, end;
        try {
            start = RainData.parseTime(p.get("start"));
            end = RainData.parseTime(p.get("end"));
        } catch (RuntimeException e) {
            return "0";
        }
        User u = byRole(p.getOrDefault("userType", ""));
        List<RainData.Station> picked = new ArrayList<>();
        for (String code : codes(p.get("sites"))) {
            RainData.Station s = rain.station(code);
            if (s != null && (u == null || u.towns.isEmpty() || u.towns.contains(s.addr))) {
                picked.add(s);
            }
        }
        if (picked.isEmpty() || end <= start) {
            return "0";
        }
        byte[] png = rain.rainImage(picked, start, end, RainData.alarmFor(data.windowAlarmMm, start, end));
        if (png == null) {
            return "2";
        }
        String name = "rain_" + Integer.toHexString((p.get("sites") + start + end + p.get("userType")).hashCode()) + ".png";
        rainImages.put(name, png);
        if (rainImages.size() > 50) {
            rainImages.remove(rainImages.keySet().iterator().next());
        }
        return name;
    }

    /** Site codes from "'A','B'". */
    private static List<String> codes(String sites) {
        List<String> codes = new ArrayList<>();
        for (String c : (sites == null ? "" : sites).split(",")) {
            String code = c.replace("'", "").trim();
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes;
    }

    // the web socket: "011" + role id asks for that user's live rain warnings of the last two hours

    private final WebSocketListener socket = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            List<Map<String, Object>> pushed;
            synchronized (HydroServer.this) {
                User u = text.startsWith("011") ? byRole(text.substring(3)) : null;
                if (u == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                pushed = new ArrayList<>();
                for (Map<String, Object> w : rain.liveWarnings(u.towns, data.hourAlarmMm, now)) {
                    if (RainData.parseTime((String) w.get("timeData")) >= now - 2 * RainData.HOUR) {
                        pushed.add(0, w);
                    }
                }
            }
            for (Map<String, Object> w : pushed) {
                webSocket.send(gson.toJson(w));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    };

    // plumbing

    private static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = Math.max(0, (page - 1) * pageSize);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static Map<String, Object> envelope(int e, String s, Object o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("e", e);
        m.put("s", s);
        m.put("o", o);
        return m;
    }

    /** Query parameters and, for a form post, its fields. */
    private static Map<String, String> params(RecordedRequest request) {
        Map<String, String> p = new HashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            p.put(name, url.queryParameter(name));
        }
        Buffer body = request.getBody();
        String form = body == null ? "" : body.readUtf8();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body));
    }

    private static MockResponse text(String body) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    private static MockResponse image(byte[] png) {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
    }
}
