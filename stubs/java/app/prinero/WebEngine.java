/*
 * Stand-in for the device's web engine under Robolectric, for StudioFrame: the player page of
 * https://kodikplayer.com/seria/ID/... asks for two streams of the studio's API (an advert and the
 * episode), which reach the frame's shouldInterceptRequest, and window.snapshot() answers with a
 * position that moves with time, the episode stream's duration and playing.
 */
package app.prinero;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

public final class WebEngine {
    private static final Map<StudioFrame, Long> started = new WeakHashMap<>();

    public static void frame(StudioFrame frame) {
        ShadowWebView web = Shadows.shadowOf(frame);
        Matcher player = Pattern.compile("src='https://kodikplayer\\.com/seria/([0-9]+)/").matcher(web.getLastLoadDataWithBaseURL().data);
        if (!player.find()) return;
        String streams = "https://api.cdnlibs.org/stream/" + player.group(1) + "/";
        if (!started.containsKey(frame)) {
            started.put(frame, SystemClock.uptimeMillis());
            WebViewClient client = web.getWebViewClient();
            for (String url : new String[]{streams + "720.m3u8", streams + "ad.m3u8"}) client.shouldInterceptRequest(frame, request(url));
        }
        if (web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains("snapshot") && web.getLastEvaluatedJavascriptCallback() != null) {
            int duration = MediaEngine.length(streams + "720.m3u8"), position = (int) Math.min(duration, SystemClock.uptimeMillis() - started.get(frame));
            web.getLastEvaluatedJavascriptCallback().onReceiveValue("[" + position + "," + (position >= duration) + ",true," + duration + "," + (position < duration) + "]");
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
