/*
 * Stand-in for the restaurant search web API the app calls at webservice.recruit.co.jp
 * (hotpepper/gourmet/v1, hotpepper/budget/v1, hotpepper/genre/v1, hotpepper/small_area/v1) and for
 * the shop photos its answers name. A small working server (JDK com.sun.net.httpserver) that
 * computes every answer from the request over its own data file (stubs/api/api-data.tsv on the
 * class path, from stubs/api-server/data). The app finds it through the system property
 * "bloccogourmet.api" (common/Constants.API_BASE_URI).
 *
 * By hand: mvn -q test-compile && java -cp target/test-classes stubs.api.ApiServer 8080
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class ApiServer {
    /** The system property the app reads its base URL from. */
    public static final String PROPERTY = "bloccogourmet.api";

    /** range parameter 1..5 in metres. */
    private static final int[] RANGES = { 300, 500, 1000, 2000, 3000 };
    /** count when the request has none (the app's paging assumes 20). */
    private static final int DEFAULT_COUNT = 20;
    private static final int MAX_COUNT = 100;
    /** Photo sizes named in the answers: path suffix, width, height. */
    private static final Map<String, int[]> PHOTO_SIZES = new LinkedHashMap<>();
    static {
        PHOTO_SIZES.put("pc_l", new int[] { 238, 180 });
        PHOTO_SIZES.put("pc_m", new int[] { 168, 168 });
        PHOTO_SIZES.put("pc_s", new int[] { 58, 58 });
        PHOTO_SIZES.put("mobile_l", new int[] { 168, 168 });
        PHOTO_SIZES.put("mobile_s", new int[] { 64, 64 });
    }

    private static ApiServer shared;

    private final Data data = Data.load();
    private final int requestedPort;
    private int portInUse;
    private HttpServer server;
    /** While set, every request is answered 503, as by a server that is up but failing. */
    private volatile boolean unavailable;

    public ApiServer(int port) {
        this.requestedPort = port;
    }

    /**
     * The one server of this JVM (of this class loader): started on first use, on the port of a
     * preset "bloccogourmet.api" URL if there is one, else on a free port, and the property is set
     * to its base URL. Call it before the app's classes load (Constants reads the property once).
     */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            String preset = System.getProperty(PROPERTY);
            int port = preset == null ? 0 : Math.max(URI.create(preset).getPort(), 0);
            shared = new ApiServer(port);
            shared.start();
            System.setProperty(PROPERTY, shared.baseUrl());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println(s.baseUrl());
    }

    /** Starts (again) listening on 127.0.0.1; a restart keeps the port. */
    public synchronized void start() throws IOException {
        unavailable = false;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", portInUse > 0 ? portInUse : requestedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        portInUse = server.getAddress().getPort();
    }

    /** Stops listening: the app then gets connection errors, as with the server unreachable. */
    /** Answers every request 503 until start() is called again. */
    public void unavailable() {
        unavailable = true;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + portInUse + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host + "/";
            String xml = null;
            if (unavailable) {
                send(ex, 503, "text/html; charset=UTF-8", "<h1>503 Service Unavailable</h1>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/hotpepper/gourmet/v1")) {
                xml = gourmet(q, base);
            } else if (path.equals("/hotpepper/budget/v1")) {
                xml = master(q, "budget", data.budgets);
            } else if (path.equals("/hotpepper/genre/v1")) {
                xml = master(q, "genre", data.genres);
            } else if (path.equals("/hotpepper/small_area/v1")) {
                xml = master(q, "small_area", data.smallAreas);
            }
            String[] p = path.split("/");
            Shop shop = p.length > 2 ? data.shops.get(p[2]) : null;
            if (xml != null) {
                send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (shop != null && p[1].equals("photo") && p.length == 4 && PHOTO_SIZES.containsKey(p[3])) {
                // Not image/*: under the JVM URL.getContent() would give an ImageProducer, while the
                // app reads an InputStream from it (as on Android).
                send(ex, 200, "application/octet-stream", photo(shop, PHOTO_SIZES.get(p[3])));
            } else if (shop != null && p.length == 3 && (p[1].equals("shop") || p[1].equals("coupon"))) {
                // The shop's page (urls/pc, for the browser) and its coupon (coupon_urls, for the WebView).
                String title = (p[1].equals("coupon") ? "クーポン: " : "") + esc(shop.name);
                String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>" + esc(shop.catchText) + "</p><p>"
                        + esc(shop.address) + "<br>" + esc(shop.access) + "<br>" + esc(shop.open) + "</p></body></html>";
                send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/xml; charset=UTF-8", error("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** hotpepper/gourmet/v1: id, keyword, large/middle/small_area, genre, budget, lat/lng/range, start, count, order. */
    String gourmet(Map<String, List<String>> q, String base) {
        // Only XML is ever produced: no format parameter is read, while the real gourmet search
        // API can also answer in JSON when asked through format.
        if (first(q, "key").isEmpty()) {
            return error("APIキーが指定されていません。");
        }
        List<String> ids = all(q, "id");
        for (String id : ids) {
            if (!data.shops.containsKey(id)) {
                return error("店舗ID「" + id + "」の店舗は見つかりません。");
            }
        }
        boolean located = !first(q, "lat").isEmpty() || !first(q, "lng").isEmpty();
        final double lat;
        final double lng;
        final int range;
        int start;
        int count;
        try {
            lat = located ? number(q, "lat") : 0;
            lng = located ? number(q, "lng") : 0;
            range = (int) (first(q, "range").isEmpty() ? 3 : number(q, "range"));
            start = (int) (first(q, "start").isEmpty() ? 1 : number(q, "start"));
            count = (int) (first(q, "count").isEmpty() ? DEFAULT_COUNT : number(q, "count"));
            if (range < 1 || range > RANGES.length) {
                throw new IllegalArgumentException("range");
            }
        } catch (IllegalArgumentException e) {
            return error("パラメータ「" + e.getMessage() + "」の値が不正です。");
        }
        start = Math.max(start, 1);
        count = Math.min(Math.max(count, 0), MAX_COUNT);
        String[] words = first(q, "keyword").trim().split("[\\s　]+");

        List<Shop> hits = new ArrayList<>();
        for (Shop s : data.shops.values()) {
            boolean ok = (ids.isEmpty() || ids.contains(s.id))
                    && (!located || distance(lat, lng, s.lat, s.lng) <= RANGES[range - 1])
                    && anyOf(q, "small_area", s.smallArea.code)
                    && anyOf(q, "middle_area", s.middleArea.code)
                    && anyOf(q, "large_area", s.largeArea.code)
                    && anyOf(q, "genre", s.genre.code)
                    && anyOf(q, "budget", s.budget.code);
            for (String w : words) {
                ok &= w.isEmpty() || s.text.contains(w);
            }
            if (ok) {
                hits.add(s);
            }
        }
        String order = first(q, "order");
        if (located && (order.isEmpty() || order.equals("1"))) {
            hits.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.lat, s.lng)));
        } else if (order.equals("1")) {
            hits.sort(Comparator.comparing(s -> s.nameKana));
        } else if (order.equals("2")) {
            hits.sort(Comparator.comparing(s -> s.genre.code));
        } else if (order.equals("3")) {
            hits.sort(Comparator.comparing(s -> s.smallArea.code));
        } // "4" (recommended) and anything else: the data file's order

        List<Shop> page = hits.subList(Math.min(start - 1, hits.size()), Math.min(start - 1 + count, hits.size()));
        StringBuilder sb = head();
        el(sb, "results_available", String.valueOf(hits.size()));
        el(sb, "results_returned", String.valueOf(page.size()));
        el(sb, "results_start", String.valueOf(start));
        for (Shop s : page) {
            String photo = base + "photo/" + s.id + "/";
            sb.append("<shop>");
            el(sb, "id", s.id);
            el(sb, "name", s.name);
            el(sb, "name_kana", s.nameKana);
            el(sb, "address", s.address);
            el(sb, "lat", String.valueOf(s.lat));
            el(sb, "lng", String.valueOf(s.lng));
            sb.append("<genre>");
            el(sb, "code", s.genre.code);
            el(sb, "name", s.genre.name);
            el(sb, "catch", s.genreCatch);
            sb.append("</genre><budget>");
            el(sb, "code", s.budget.code);
            el(sb, "name", s.budget.name);
            el(sb, "average", s.average);
            sb.append("</budget>");
            el(sb, "catch", s.catchText);
            el(sb, "capacity", s.capacity);
            el(sb, "access", s.access);
            sb.append("<urls>");
            el(sb, "pc", base + "shop/" + s.id);
            sb.append("</urls><photo><pc>");
            el(sb, "l", photo + "pc_l");
            el(sb, "m", photo + "pc_m");
            el(sb, "s", photo + "pc_s");
            sb.append("</pc><mobile>");
            el(sb, "l", photo + "mobile_l");
            el(sb, "s", photo + "mobile_s");
            sb.append("</mobile></photo>");
            el(sb, "open", s.open);
            el(sb, "close", s.close);
            sb.append("<coupon_urls>");
            el(sb, "pc", base + "coupon/" + s.id);
            el(sb, "sp", base + "coupon/" + s.id);
            sb.append("</coupon_urls>");
            el(sb, "ktai_coupon", s.ktaiCoupon);
            sb.append("</shop>");
        }
        return sb.append("</results>").toString();
    }

    /** budget/v1, genre/v1, small_area/v1: the whole master, in the data file's order. */
    String master(Map<String, List<String>> q, String element, List<Code> codes) {
        // Only key is checked and every other parameter is ignored, so the whole list always comes
        // back, while the real genre and small_area masters can be narrowed by code or keyword.
        if (first(q, "key").isEmpty()) {
            return error("APIキーが指定されていません。");
        }
        StringBuilder sb = head();
        el(sb, "results_available", String.valueOf(codes.size()));
        el(sb, "results_returned", String.valueOf(codes.size()));
        el(sb, "results_start", "1");
        for (Code c : codes) {
            sb.append('<').append(element).append('>');
            el(sb, "code", c.code);
            el(sb, "name", c.name);
            for (Code p = c.parent; p != null; p = p.parent) {
                sb.append(p.parent == null ? "<large_area>" : "<middle_area>");
                el(sb, "code", p.code);
                el(sb, "name", p.name);
                sb.append(p.parent == null ? "</large_area>" : "</middle_area>");
            }
            sb.append("</").append(element).append('>');
        }
        return sb.append("</results>").toString();
    }

    /** A solid placeholder PNG of the given size in the shop's own colour. */
    private static byte[] photo(Shop shop, int[] size) throws IOException {
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (shop.id.hashCode() * 0x9E3779B1 >>> 8);
        for (int y = 0; y < size[1]; y++) {
            for (int x = 0; x < size[0]; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private StringBuilder head() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
        el(sb, "api_version", data.apiVersion);
        return sb;
    }

    private String error(String message) {
        StringBuilder sb = head().append("<error>");
        el(sb, "message", message);
        return sb.append("</error></results>").toString();
    }

    private static void el(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
            }
        }
        return q;
    }

    private static List<String> all(Map<String, List<String>> q, String name) {
        return q.getOrDefault(name, Collections.emptyList());
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> values = all(q, name);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** The parameter as a number; IllegalArgumentException named after it otherwise. */
    private static double number(Map<String, List<String>> q, String name) {
        try {
            return Double.parseDouble(first(q, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name);
        }
    }

    /** True when the request does not name this parameter or names the value among its values. */
    private static boolean anyOf(Map<String, List<String>> q, String name, String value) {
        return all(q, name).isEmpty() || all(q, name).contains(value);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A master entry; parent is the middle area of a small area and the large area of a middle one. */
    static final class Code {
        final String code;
        final String name;
        final Code parent;

        Code(String code, String name, Code parent) {
            this.code = code;
            this.name = name;
            this.parent = parent;
        }
    }

    static final class Shop {
        final String id, name, nameKana, genreCatch, average, capacity, ktaiCoupon, catchText, access, address, open, close;
        final Code genre, budget, smallArea, middleArea, largeArea;
        final double lat, lng;
        /** What a keyword is looked for in. */
        final String text;

        Shop(String[] f, Data d) {
            id = f[0];
            name = f[1];
            nameKana = f[2];
            genre = d.code(d.genres, f[3]);
            genreCatch = f[4];
            budget = d.code(d.budgets, f[5]);
            average = f[6];
            smallArea = d.code(d.smallAreas, f[7]);
            middleArea = smallArea.parent;
            largeArea = middleArea.parent;
            lat = Double.parseDouble(f[8]);
            lng = Double.parseDouble(f[9]);
            capacity = f[10];
            ktaiCoupon = f[11];
            catchText = f[12];
            access = f[13];
            address = f[14];
            open = f[15];
            close = f[16];
            text = String.join("\n", name, nameKana, genre.name, genreCatch, catchText, access, address,
                    smallArea.name, middleArea.name, largeArea.name);
        }
    }

    /** The data file: api_version, the area, genre and budget masters and the shops. */
    static final class Data {
        String apiVersion;
        final List<Code> largeAreas = new ArrayList<>();
        final List<Code> middleAreas = new ArrayList<>();
        final List<Code> smallAreas = new ArrayList<>();
        final List<Code> genres = new ArrayList<>();
        final List<Code> budgets = new ArrayList<>();
        final Map<String, Shop> shops = new LinkedHashMap<>();

        Code code(List<Code> codes, String code) {
            for (Code c : codes) {
                if (c.code.equals(code)) {
                    return c;
                }
            }
            throw new IllegalStateException("api-data.tsv: unknown code " + code);
        }

        static Data load() {
            Data d = new Data();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    ApiServer.class.getResourceAsStream("api-data.tsv"), StandardCharsets.UTF_8))) {
                String section = "";
                for (String line; (line = r.readLine()) != null;) {
                    if (line.isBlank() || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("[")) {
                        section = line.substring(1, line.indexOf(']'));
                        continue;
                    }
                    String[] f = line.split("\t");
                    switch (section) {
                        case "api_version": d.apiVersion = f[0]; break;
                        case "large_area": d.largeAreas.add(new Code(f[0], f[1], null)); break;
                        case "middle_area": d.middleAreas.add(new Code(f[0], f[1], d.code(d.largeAreas, f[2]))); break;
                        case "small_area": d.smallAreas.add(new Code(f[0], f[1], d.code(d.middleAreas, f[2]))); break;
                        case "genre": d.genres.add(new Code(f[0], f[1], null)); break;
                        case "budget": d.budgets.add(new Code(f[0], f[1], null)); break;
                        case "shop": d.shops.put(f[0], new Shop(f, d)); break;
                        default: throw new IllegalStateException("api-data.tsv: unknown section " + section);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return d;
        }
    }
}
