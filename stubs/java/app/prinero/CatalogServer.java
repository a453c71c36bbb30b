/*
 * Stand-in for the catalogue servers: one HTTPS server on 127.0.0.1:443 that answers by the Host
 * header for the catalogue home and its mirror, the VOST API and the studio episodes API, computing
 * every answer from the request and stubs/catalog.tsv. Setting homeDown makes the home host answer
 * 500, so that the app falls back to the mirror. The host names reach this machine through
 * stubs/hosts (-Djdk.net.hosts.file); the certificate is made by the build with keytool.
 */
package app.prinero;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogServer {
    public static volatile boolean homeDown;
    private static HttpsServer server;
    private static final List<String[]> rows = new ArrayList<>();

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        for (String line : Files.readAllLines(Paths.get("stubs/catalog.tsv"), StandardCharsets.UTF_8)) if (!line.startsWith("#") && !line.isEmpty()) rows.add(line.split("\t", -1));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub-server.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CatalogServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = params(exchange.getRequestURI().getRawQuery());
        query.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Object answer = null;
            if (host.equals("aniliberty.top") && homeDown) status = 500;
            else if (host.equals("aniliberty.top") || host.equals("anilibria.top")) answer = home(path, query);
            else if (host.equals("api.animevost.org")) answer = vost(path, first(query, "name"), first(query, "id"));
            else if (host.equals("api.cdnlibs.org")) answer = studio(path, first(query, "anime_id"));
            if (path.endsWith(".png") && status == 200) { type = "image/png"; answer = poster(path.hashCode()); }
            else if (path.endsWith(".m3u8") && status == 200) { type = "application/vnd.apple.mpegurl"; answer = playlist(path.endsWith("ad.m3u8") ? 2 : 6); }
            if (answer == null && status == 200) status = 404;
            body = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static Object home(String path, Map<String, List<String>> query) throws Exception {
        if (path.equals("/api/v1/anime/catalog/releases")) {
            String search = normal(first(query, "f[search]"));
            List<String> types = query.getOrDefault("f[types][]", new ArrayList<>());
            int from = number(first(query, "f[years][from_year]"), 0), to = number(first(query, "f[years][to_year]"), 9999);
            int limit = number(first(query, "limit"), 24), page = number(first(query, "page"), 1);
            List<String[]> found = new ArrayList<>();
            for (String[] row : rows) {
                int year = Integer.parseInt(row[2]);
                if (row[0].equals("L") && normal(row[4] + " " + row[5] + " " + row[6]).contains(search) && (types.isEmpty() || types.contains(row[3])) && year >= from && year <= to) found.add(row);
            }
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) data.put(title(found.get(i)));
            return new JSONObject().put("data", data).put("meta", new JSONObject().put("pagination", new JSONObject().put("total_pages", (found.size() + limit - 1) / limit)));
        }
        if (!path.startsWith("/api/v1/anime/releases/")) return path.startsWith("/stream/") || path.startsWith("/posters/") ? "" : null;
        String[] row = find("L", path.substring(path.lastIndexOf('/') + 1));
        if (row == null) return null;
        JSONArray episodes = new JSONArray();
        for (int n = 1; n <= Integer.parseInt(row[7]); n++) {
            String stream = "https://aniliberty.top/stream/" + row[1] + "/" + n + "/";
            episodes.put(new JSONObject().put("ordinal", n).put("name", "Серия " + n).put("hls_1080", stream + "1080.m3u8").put("hls_720", stream + "720.m3u8")
                    .put("opening", new JSONObject().put("start", 5).put("stop", 25)));
        }
        return title(row).put("episodes", episodes);
    }

    private static Object vost(String path, String name, String id) throws Exception {
        JSONArray data = new JSONArray();
        if (path.equals("/v1/playlist")) {
            String[] row = find("V", id);
            if (row == null) return data;
            for (int n = 1; n <= Integer.parseInt(row[7]); n++) {
                String stream = "http://api.animevost.org/stream/" + id + "/" + n + "/";
                data.put(new JSONObject().put("name", n + " серия").put("hd", stream + "720.m3u8").put("std", stream + "480.m3u8"));
            }
            return data;
        }
        for (String[] row : rows) {
            if (!row[0].equals("V")) continue;
            String names = String.join(" / ", row[5].isEmpty() ? new String[]{row[4], row[6]} : new String[]{row[4], row[5], row[6]}) + " [" + row[3] + "]";
            if (path.equals("/v1/search") ? names.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)) : row[1].equals(id))
                data.put(new JSONObject().put("id", Integer.parseInt(row[1])).put("title", names).put("year", row[2]).put("type", row[3])
                        .put("description", row[8] + "<br/>VOST").put("urlImagePreview", "https://api.animevost.org/posters/" + row[1] + ".png"));
        }
        return path.equals("/v1/search") || path.equals("/v1/info") ? new JSONObject().put("data", data) : null;
    }

    /**
     * The studio's episodes of the release with VOST id 4058 (anime 26289): the first has a direct
     * stream, the second only a player page, the third no player of the studio.
     */
    private static Object studio(String path, String anime) throws Exception {
        String[] row = find("V", "4058");
        int count = Integer.parseInt(row[7]);
        if (path.equals("/api/episodes")) {
            JSONArray data = new JSONArray();
            if (anime.equals("26289")) for (int n = 1; n <= count; n++) data.put(new JSONObject().put("id", 7000 + n).put("number", String.valueOf(n)));
            return new JSONObject().put("data", data);
        }
        if (!path.startsWith("/api/episodes/")) return path.startsWith("/stream/") ? "" : null;
        int n = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 7000;
        if (n < 1 || n > count) return null;
        JSONArray players = new JSONArray().put(new JSONObject().put("team", new JSONObject().put("name", "Другая команда")).put("src", "https://api.cdnlibs.org/stream/other/" + n + ".m3u8"));
        JSONObject team = new JSONObject().put("name", "Studio Band");
        if (n == 1) players.put(new JSONObject().put("team", team).put("src", "//api.cdnlibs.org/stream/4058/1/720.m3u8"));
        if (n == 2) players.put(new JSONObject().put("team", team).put("src", "https://kodikplayer.com/seria/" + (7000 + n) + "/a1b2c3/720p"));
        return new JSONObject().put("data", new JSONObject().put("players", players));
    }

    private static JSONObject title(String[] row) throws Exception {
        return new JSONObject().put("id", Integer.parseInt(row[1])).put("year", Integer.parseInt(row[2]))
                .put("name", new JSONObject().put("main", row[4]).put("alternative", row[5]).put("english", row[6]))
                .put("poster", new JSONObject().put("src", "/posters/" + row[1] + ".png")).put("description", row[8])
                .put("type", new JSONObject().put("value", row[3]).put("description", row[3])).put("age_rating", new JSONObject().put("label", "16+"));
    }

    private static String[] find(String kind, String id) {
        for (String[] row : rows) if (row[0].equals(kind) && row[1].equals(id)) return row;
        return null;
    }

    /** A short HLS playlist of ten-second segments. */
    private static String playlist(int segments) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < segments; i++) text.append("#EXTINF:10.0,\nsegment").append(i).append(".ts\n");
        return text.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A 32x48 PNG of one colour, taken from the path. */
    private static byte[] poster(int seed) {
        int width = 32, height = 48;
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) for (int c = 0; c < 3; c++) raw[y * (1 + width * 3) + 1 + x * 3 + c] = (byte) (seed >> (c * 8));
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int size = deflater.deflate(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(packed, size));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String name, byte[] data) {
        byte[] kind = name.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(kind);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(kind);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            map.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? "" : values.get(0);
    }

    private static int number(String value, int otherwise) {
        return value.matches("[0-9]+") ? Integer.parseInt(value) : otherwise;
    }

    private static String normal(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }
}
