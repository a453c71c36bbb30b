/*
 * Static checks used when sniffing media URLs: accepts narrows a URL down to an https stream
 * ending in .m3u8 or .mp4, and matches decides whether two durations in milliseconds are close
 * enough to be the same video.
 */
package app.prinero;

import java.net.URI;
import java.util.Locale;

final class StreamCandidate {

    static boolean accepts(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            // Rejects userinfo, any port other than the default or 443, hosts whose last label is
            // not two or more letters (so IP addresses fail), and .local names; malformed input
            // throws and yields false.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null || ((uri.getPort() != -1 && uri.getPort() != 443) || !host.matches("(?i)[a-z0-9.-]+[.][a-z]{2,}") || host.endsWith(".local"))) {
                return false;
            }
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            return path.endsWith(".m3u8") || path.endsWith(".mp4");
        } catch (RuntimeException unused) {
            return false;
        }
    }

    static boolean matches(int expected, int actual) {
        // Needs a first duration of at least 60 s; tolerance is 2.5 s or 0.2% of it, whichever is
        // larger, e.g. 600000 allows 2500 and 3000000 allows 6000, and the long cast keeps the
        // difference from overflowing.
        return expected >= 60000 && actual > 0 && Math.abs((long) expected - actual) <= Math.max(2500, expected / 500);
    }
}
