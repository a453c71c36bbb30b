/*
 * WebView that hosts an embedded web player inside an iframe and talks to it through a small
 * injected script. The script tracks position, duration, play state and completion from the
 * player's postMessage events, restores the start position once playback begins, and exposes
 * snapshot and seek functions; poll and seekPlayback call those through evaluateJavascript and
 * copy results into the package fields. Meanwhile each https GET for an .m3u8 or .mp4 file is
 * recorded as a candidate stream, newest handed out first by nextCandidate. destroy marks the view
 * closed so queued work stops touching its collections.
 */
package app.prinero;

import android.content.Context;
import android.graphics.Color;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

final class StudioFrame extends WebView {
    /**
     * Position and duration are milliseconds from the last successful poll; hasProgress is true
     * once the player has reported a real position or the app has seeked.
     */
    int duration;
    boolean finished;
    boolean hasProgress;
    boolean playing;
    int position;
    private volatile boolean closed;
    /**
     * seen remembers every accepted URL, capped at 16, so duplicates are dropped; candidates keeps
     * the ones not yet handed out.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    private final ArrayDeque<String> candidates = new ArrayDeque<>();

    StudioFrame(Context context, String source, int position) {
        super(context);
        this.position = position;
        setBackgroundColor(Color.BLACK);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String uri = request.getUrl().toString();
                // This hook runs on a WebView background thread, so the bookkeeping is posted to
                // the UI thread instead of touching the collections here; returning null lets
                // every request load normally.
                if (!StudioFrame.this.closed && "GET".equals(request.getMethod()) && StreamCandidate.accepts(uri)) {
                    // Collect up to 16 distinct direct stream URLs seen by the embedded player.
                    StudioFrame.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (StudioFrame.this.closed || StudioFrame.this.seen.size() >= 16 || !StudioFrame.this.seen.add(uri)) {
                                return;
                            }
                            StudioFrame.this.candidates.addLast(uri);
                        }
                    });
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Blocks every top-level navigation and any subframe navigation that is not https,
                // keeping the page on the generated player document.
                return request.isForMainFrame() || !"https".equals(request.getUrl().getScheme());
            }
        });
        // The generated page is loaded under a fixed https base URL so it has an https origin;
        // position is the start position in milliseconds.
        loadDataWithBaseURL("https://kadr.invalid", html(source, position), "text/html", "UTF-8", null);
    }

    String nextCandidate() {
        // Takes the most recently seen candidate first and returns null when none remain; a
        // handed-out URL stays in seen, so it is not collected again.
        return this.candidates.pollLast();
    }

    @Override
    public void destroy() {
        // closed is set first so runnables posted by the request hook return without re-adding
        // entries.
        this.closed = true;
        this.candidates.clear();
        this.seen.clear();
        super.destroy();
    }

    void poll(final Runnable runnable) {
        // The snapshot comes back as a JSON array of position, finished, tracked, duration and
        // playing; if the page script is missing or the result is not such an array, parsing
        // throws and runnable is not run.
        evaluateJavascript("window.snapshot && window.snapshot()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONArray snapshot = new JSONArray(value);
                    StudioFrame.this.position = snapshot.getInt(0);
                    StudioFrame.this.finished = snapshot.getBoolean(1);
                    StudioFrame.this.hasProgress = snapshot.getBoolean(2);
                    StudioFrame.this.duration = snapshot.getInt(3);
                    StudioFrame.this.playing = snapshot.getBoolean(4);
                    runnable.run();
                } catch (Exception unused) {
                }
            }
        });
    }

    void seekPlayback(int position) {
        this.position = position;
        // The field is updated before the script runs so callers see the new position before the
        // next poll; the page converts milliseconds to seconds, e.g. 90000 seeks to 90.
        evaluateJavascript("window.seekFromApp && window.seekFromApp(" + position + ")", null);
    }

    void pausePlayback() {
        evaluateJavascript("window.sendCommand && window.sendCommand({method:'pause'})", null);
    }

    static String html(String source, int position) {
        // Escape the URL so it cannot break out of the single-quoted src attribute.
        String src = String.valueOf(source).replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        // A positive position turns on restore, which makes the page seek there once on the first
        // start or time update; messages are only accepted from the iframe's window at the
        // expected origin, and each position update clears finished until an end event arrives
        // after tracking has begun.
        return "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>" + "<style>html,body,main,iframe{border:0;margin:0;width:100%;height:100%;background:black;overflow:hidden}iframe{display:block}svg{position:absolute;width:0;height:0;pointer-events:none}</style>" + "<main><iframe id=video sandbox='allow-scripts allow-same-origin' allow='autoplay; encrypted-media' src='" + src + "'></iframe></main>" + "<script>const frame=document.getElementById('video'), origin='https://kodikplayer.com';" + "let position=" + position + ", restore=" + (position > 0) + ", finished=false, tracked=false;" + "window.sendCommand=value=>frame.contentWindow.postMessage({key:'kodik_player_api',value},origin);" + "let duration=0,playing=false;" + "window.seekFromApp=ms=>{restore=false;position=ms;finished=false;tracked=true;window.sendCommand({method:'seek',seconds:ms/1000});};" + "window.snapshot=()=>[position,finished,tracked,duration,playing];" + "window.addEventListener('message',e=>{if(e.origin!==origin||e.source!==frame.contentWindow||!e.data)return;const {key,value}=e.data;if(key==='kodik_player_duration_update'&&Number.isFinite(Number(value)))duration=Math.round(Number(value)*1000);if(key==='kodik_player_play'||key==='kodik_player_video_started'){playing=true;finished=false;}if(key==='kodik_player_pause'||key==='kodik_player_video_ended')playing=false;if(restore&&(key==='kodik_player_video_started'||key==='kodik_player_time_update')){restore=false;window.sendCommand({method:'seek',seconds:position/1000});return;}if((key==='kodik_player_time_update'||key==='kodik_player_seek')&&typeof value==='number'&&Number.isFinite(value)&&value>=0){position=Math.round(value*1000);tracked=true;finished=false;}if(key==='kodik_player_video_ended'&&tracked)finished=true;});</script>";
    }
}
