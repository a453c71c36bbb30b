/*
 * Fetches anime catalog data over HTTP and turns the JSON into Title, Episode, Release and Page
 * objects. The HOME API is the primary source, retried on MIRROR, and the VOST API supplies extra
 * search hits and alternate episode playlists. VOST titles get negated ids, so release() can tell
 * the two sources apart by sign. The animeLib endpoints resolve one studio's episode list and
 * player source. Every request goes through open() and then fetch(), which read the whole body,
 * cap its size and parse it with JSONTokener.
 */
package app.prinero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Catalog {
    static final String HOME = "https://aniliberty.top";
    static final String LIBRIA = "AniLiberty", VOST = "AnimeVost", STUDIO = "\u0421\u0442\u0443\u0434\u0438\u0439\u043d\u0430\u044f \u0411\u0430\u043d\u0434\u0430";
    private static final String MIRROR = "https://anilibria.top", VOST_API = "https://api.animevost.org/v1";
    static final int CLOVER_SEASON_TWO = -4058;

    static final class Title {
        final int id, year;
        final String name, alt, english, poster, description, type, rating;
        /**
         * Poster paths beginning with "/" are made absolute against HOME; any other value is kept
         * only if it is already an https URL, otherwise it becomes empty.
         */
        Title(JSONObject o) {
            id = o.optInt("id"); year = o.optInt("year");
            JSONObject n = o.optJSONObject("name");
            name = str(n, "main"); alt = str(n, "alternative"); english = str(n, "english");
            String p = str(o.optJSONObject("poster"), "src");
            poster = p.isEmpty() ? "" : p.startsWith("/") ? HOME + p : https(p);
            description = str(o, "description"); type = str(o.optJSONObject("type"), "description"); rating = str(o.optJSONObject("age_rating"), "label");
        }
        // VOST ids are negated so they never collide with AniLiberty ids. The "title"
        // field holds names separated by " / ", with bracketed extras after them.
        Title(JSONObject o, int rawId) {
            id = -rawId; year = o.optInt("year");
            String[] names = vostNames(o);
            name = names[0].trim(); english = names.length > 1 ? names[1].trim() : "";
            alt = "";
            poster = https(str(o, "urlImagePreview")); type = str(o, "type"); rating = "";
            // Line breaks in the HTML description become newlines first, and then every remaining
            // tag is stripped.
            description = str(o, "description").replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
        }
        /**
         * Only the non-empty parts are joined with the separator, so a title with no year, type or
         * rating yields an empty string.
         */
        String meta() {
            ArrayList<String> parts = new ArrayList<>();
            if (year > 0) parts.add(Integer.toString(year));
            if (!type.isEmpty()) parts.add(type);
            if (!rating.isEmpty()) parts.add(rating);
            return String.join("  \u00b7  ", parts);
        }
    }

    static final class Episode {
        // [-1, -1] = no opening marker known.
        final int openingStartMs, openingEndMs;
        final String number, name;
        final LinkedHashMap<Integer, String> libria = new LinkedHashMap<>(), vost;
        Episode(JSONObject o) {
            JSONObject opening = o.optJSONObject("opening");
            openingStartMs = marker(opening, "start"); openingEndMs = marker(opening, "stop");
            number = ordinal(str(o, "ordinal")); name = str(o, "name"); vost = new LinkedHashMap<>();
            // The insertion order puts the highest quality first; https() drops any stream that is
            // missing or not https.
            for (int h : new int[]{1080, 720, 480}) { String u = https(str(o, "hls_" + h)); if (!u.isEmpty()) libria.put(h, u); }
        }
        Episode(String number, LinkedHashMap<Integer, String> vost) {
            openingStartMs = -1; openingEndMs = -1; this.number = number; name = ""; this.vost = vost;
        }
        // Seconds from the API become ms, or -1 when absent, negative or out of range.
        private static int marker(JSONObject opening, String key) {
            if (opening == null || opening.isNull(key)) return -1;
            double seconds = opening.optDouble(key, -1);
            // The upper bound keeps seconds * 1000 within int range; for example 90.5 becomes
            // 90500.
            return Double.isFinite(seconds) && seconds >= 0 && seconds <= 2_147_483 ? (int) Math.round(seconds * 1000) : -1;
        }
    }

    static final class Release {
        final Title title; final List<Episode> episodes = new ArrayList<>();
        Release(JSONObject o) {
            title = new Title(o); JSONArray a = o.optJSONArray("episodes"); if (a == null) return;
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.optJSONObject(i); if (x == null) continue;
                // Episodes without a numeric ordinal are dropped here, which is what keeps
                // parseDouble in the sort below from throwing.
                Episode e = new Episode(x); if (!e.number.isEmpty()) episodes.add(e);
            }
            episodes.sort((p, q) -> Double.compare(Double.parseDouble(p.number), Double.parseDouble(q.number)));
        }
        Release(Title title, Map<String, LinkedHashMap<Integer, String>> vost) {
            this.title = title; vost.forEach((number, qualities) -> episodes.add(new Episode(number, qualities)));
            // Every key produced by vostPlaylist is either a numeric ordinal or "OVA"; OVA maps to
            // infinity, so it sorts after all numbered episodes.
            episodes.sort(Comparator.comparingDouble(e -> e.number.equals("OVA") ? Double.POSITIVE_INFINITY : Double.parseDouble(e.number)));
        }
    }

    static final class Page {
        final List<Title> titles = new ArrayList<>(); final boolean more;
        Page(JSONObject o, int page) {
            JSONArray a = o.optJSONArray("data");
            // Entries without a positive id are skipped.
            if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject t = a.optJSONObject(i); if (t != null && t.optInt("id") > 0) titles.add(new Title(t)); }
            JSONObject meta = o.optJSONObject("meta"), pagination = meta == null ? null : meta.optJSONObject("pagination");
            // When pagination is missing, more is false; for example page 2 of 5 gives true and
            // page 5 of 5 gives false.
            more = pagination != null && page < pagination.optInt("total_pages");
        }
    }

    /**
     * Callers that pass a filter must give already-encoded "&key=value" pairs, because browse()
     * appends the string as is.
     */
    static Page browse(String query, int page) throws Exception { return browse(query, page, ""); }

    static Page browse(String query, int page, String filter) throws Exception {
        String endpoint = "/anime/catalog/releases?limit=24&page=" + page + filter;
        if (!query.isEmpty()) endpoint += "&f%5Bsearch%5D=" + encode(query);
        // Unfiltered first-page searches merge AniLiberty results with VOST ones.
        if (!filter.isEmpty() || query.length() < 3 || page != 1) return new Page((JSONObject) libria(endpoint), page);
        // If the primary request fails, an empty page stands in for it, so the VOST results alone
        // can still be returned; in that case more is false because the empty JSON has no
        // pagination.
        Page primary; Exception primaryError = null;
        try { primary = new Page((JSONObject) libria(endpoint), page); } catch (Exception e) { primary = new Page(new JSONObject(), page); primaryError = e; }
        // This is the page's own list, so the VOST additions and the sort below change the
        // returned page in place.
        List<Title> titles = primary.titles;
        try {
            JSONArray data = vostData("/search", "name=" + encode(query));
            for (int i = 0; i < data.length(); i++) {
                JSONObject value = data.optJSONObject(i); if (value == null || value.optInt("id") <= 0) continue;
                Title candidate = new Title(value, value.optInt("id"));
                // Skip VOST records whose names don't contain the query.
                if (searchRank(candidate, query) <= 0) continue;
                // Skip VOST records that duplicate a title already listed.
                if (titles.stream().noneMatch(existing -> matchScore(existing, value) > 0)) titles.add(candidate);
            }
        } catch (Exception ignored) { if (primaryError != null) throw primaryError; } // a VOST failure only matters when the primary failed too
        // List.sort is stable, so titles with equal rank keep their order, with primary results
        // ahead of VOST additions.
        titles.sort(Comparator.comparingInt((Title title) -> searchRank(title, query)).reversed()); // best textual matches first
        return primary;
    }

    static Release release(int id) throws Exception {
        if (id < 0) {
            // A negative id is a VOST id; the info response may hold several records, so only the
            // one whose id matches is used.
            int raw = -id; JSONArray info = vostData("/info", "id=" + raw);
            for (int i = 0; i < info.length(); i++) {
                JSONObject value = info.optJSONObject(i); if (value != null && value.optInt("id") == raw) return new Release(new Title(value, raw), vostPlaylist(raw));
            }
            throw new IOException("Release unavailable");
        }
        return new Release((JSONObject) libria("/anime/releases/" + id));
    }

    static Map<String, Integer> studioEpisodes() throws Exception {
        JSONArray data = animeLib("/episodes?anime_id=26289").optJSONArray("data");
        LinkedHashMap<String, Integer> episodes = new LinkedHashMap<>();
        if (data == null) return episodes;
        for (int i = 0; i < data.length(); i++) {
            // Episode numbers become keys; if a number repeats, the later id replaces the earlier
            // one.
            JSONObject e = data.optJSONObject(i); if (e != null && e.optInt("id") > 0) episodes.put(str(e, "number"), e.optInt("id"));
        }
        return episodes;
    }

    static String studioPlayer(int episode) throws Exception {
        JSONObject data = animeLib("/episodes/" + episode).optJSONObject("data");
        JSONArray players = data == null ? null : data.optJSONArray("players");
        if (players == null) return "";
        String fallback = "";
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i); if (player == null || !"Studio Band".equals(str(player.optJSONObject("team"), "name"))) continue;
            String source = str(player, "src"); if (source.startsWith("//")) source = "https:" + source;
            if (StreamCandidate.accepts(source)) return source;
            // The first source accepted by StreamCandidate is returned at once, so a player-page
            // URL is only returned when no accepted source appears in the whole list.
            if (source.matches("https://kodikplayer\\.com/seria/[0-9]+/[a-f0-9]+/[0-9]+p")) fallback = source; // provisional; prefer a direct stream found later
        }
        return fallback;
    }

    private static JSONObject animeLib(String path) throws Exception {
        HttpURLConnection c = open("https://api.cdnlibs.org/api" + path);
        c.setRequestProperty("Site-Id", "5"); c.setRequestProperty("Referer", "https://v5.animelib.org/");
        // A null body makes this a GET request.
        return (JSONObject) fetch(c, null);
    }

    static Map<String, LinkedHashMap<Integer, String>> alternate(Title title) throws Exception {
        LinkedHashMap<String, LinkedHashMap<Integer, String>> missing = new LinkedHashMap<>();
        // The alternative name is preferred as the search term; a term shorter than 3 characters
        // returns the empty map without any request.
        String query = title.alt.isEmpty() ? title.name : title.alt; if (query.length() < 3) return missing;
        JSONArray data = vostData("/search", "name=" + encode(query));
        int score = 0, best = 0; boolean tie = false;
        for (int i = 0; i < data.length(); i++) {
            JSONObject value = data.optJSONObject(i); if (value == null) continue;
            int points = matchScore(title, value);
            // A higher score clears any earlier tie; for example scores 4, 4 leave a tie and
            // return nothing, while 4, 4, 8 select the third record.
            if (points > score) { best = value.optInt("id"); score = points; tie = false; } else if (points > 0 && points == score) tie = true;
        }
        // A tie between equally matching records is treated as no match.
        return best > 0 && !tie ? vostPlaylist(best) : missing;
    }

    /**
     * A response without a "data" array yields an empty array, so callers can loop without a null
     * check.
     */
    private static JSONArray vostData(String path, String body) throws Exception { JSONArray data = ((JSONObject) fetch(VOST_API + path, body)).optJSONArray("data"); return data == null ? new JSONArray() : data; }

    private static Map<String, LinkedHashMap<Integer, String>> vostPlaylist(int release) throws Exception {
        LinkedHashMap<String, LinkedHashMap<Integer, String>> episodes = new LinkedHashMap<>();
        // Unlike /search and /info, this endpoint's body is cast to a top-level array.
        JSONArray data = (JSONArray) fetch(VOST_API + "/playlist", "id=" + release);
        for (int i = 0; i < data.length(); i++) {
            JSONObject value = data.optJSONObject(i); if (value == null) continue;
            // Only the first space-separated token counts as the number, so "5 extra words" gives
            // "5", and a name with a non-numeric first token gives "".
            String raw = str(value, "name").trim(), number = ordinal(raw.split(" ", 2)[0]);
            if (raw.equalsIgnoreCase("\u041e\u0412\u0410") || raw.equalsIgnoreCase("OVA")) number = "OVA";
            LinkedHashMap<Integer, String> qualities = new LinkedHashMap<>();
            addVost(qualities, 1080, str(value, "fullhd")); addVost(qualities, 720, str(value, "hd")); addVost(qualities, 480, str(value, "std"));
            // Entries with no number or no usable link are skipped; a repeated number replaces the
            // earlier links but keeps the earlier position in the map.
            if (!number.isEmpty() && !qualities.isEmpty()) episodes.put(number, qualities);
        }
        return episodes;
    }

    private static void addVost(Map<Integer, String> qualities, int height, String raw) {
        String value = raw.replaceFirst("^http://", "https://"); // upgrade plaintext links to https
        // After the http-to-https rewrite, https() rejects anything that still lacks an https
        // scheme, such as an empty value.
        if (!https(value).isEmpty()) qualities.put(height, value);
    }

    private static int matchScore(Title title, JSONObject value) {
        // A year conflict rules out a match only when both years are known.
        int year = value.optInt("year"); if (title.year > 0 && year > 0 && title.year != year) return 0;
        int score = 0;
        for (String candidate : vostNames(value)) {
            String key = normalized(candidate); if (key.isEmpty()) continue;
            // For example, a title whose main and English names are both "Foo", compared with the
            // VOST title "Foo / Bar [TV]", scores 8, because the key "foo" equals both names.
            if (key.equals(normalized(title.name))) score += 4; if (key.equals(normalized(title.english))) score += 4;
            if (key.equals(normalized(title.alt))) score += 2;
        }
        return score;
    }

    /**
     * For example, "Name A / Name B [TV-2]" gives ["Name A", "Name B"]; the bracketed tail is cut
     * before splitting on slashes.
     */
    private static String[] vostNames(JSONObject value) { return str(value, "title").split(" \\[", 2)[0].split("\\s+/\\s+"); }

    private static int searchRank(Title title, String query) {
        // Ranks are 3 for an exact match with any name (returned at once), 2 for a prefix and 1
        // for a substring; a query with no letters or digits always ranks 0.
        String needle = normalized(query); if (needle.isEmpty()) return 0;
        int best = 0;
        for (String raw : new String[]{title.name, title.english, title.alt}) {
            String candidate = normalized(raw); if (candidate.equals(needle)) return 3;
            else if (candidate.startsWith(needle)) best = Math.max(best, 2);
            else if (candidate.contains(needle)) best = Math.max(best, 1);
        }
        return best;
    }

    private static String normalized(String value) {
        // Lowercases with the root locale, folds one letter onto another and removes everything
        // but letters and digits; for example "Re:Zero - 2nd" becomes "rezero2nd".
        return value.toLowerCase(Locale.ROOT).replace('\u0451', '\u0435').replaceAll("[^\\p{L}\\p{N}]+", "");
    }
    private static String ordinal(String value) {
        // Accepts digits with an optional fraction: "12,5" becomes "12.5", "3.0" becomes "3",
        // "3.50" stays "3.50", and "1a" becomes "".
        if (!value.matches("[0-9]+([.,][0-9]+)?")) return "";
        value = value.replace(',', '.').replaceFirst("\\.0+$", "");
        return value;
    }
    /**
     * Both a missing object and an explicit JSON null give "", so callers never see null.
     */
    static String str(JSONObject o, String name) { return o == null || o.isNull(name) ? "" : o.optString(name, ""); }
    private static String https(String url) { return url.startsWith("https://") ? url : ""; }

    private static Object libria(String path) throws Exception {
        // Any failure on HOME, whether HTTP, parsing or network, retries the same path on MIRROR;
        // an exception from MIRROR reaches the caller.
        try { return fetch(HOME + "/api/v1" + path, null); } catch (Exception ignored) { return fetch(MIRROR + "/api/v1" + path, null); }
    }
    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    private static Object fetch(String url, String body) throws Exception { return fetch(open(url), body); }
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(7500); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "Kadr/0.1 (Android)");
        return c;
    }
    private static Object fetch(HttpURLConnection c, String body) throws Exception {
        try {
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // A non-null body turns the request into a form-encoded POST, and the body has to
                // be written before getResponseCode() sends the request.
                c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The size check runs after each chunk, so reading stops once the body passes
                // 8,000,000 bytes.
                byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1; ) { out.write(buffer, 0, n); if (out.size() > 8_000_000) throw new IOException("Response too large"); }
                // nextValue() may return a JSONObject, a JSONArray or a scalar; each caller casts
                // it to the type it expects.
                return new JSONTokener(new String(out.toByteArray(), StandardCharsets.UTF_8)).nextValue();
            }
        } finally { c.disconnect(); }
    }
}
