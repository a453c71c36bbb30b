/*
 * Stand-in for the device's media engine under Robolectric: MediaPlayer answers with the duration
 * of the HLS playlist that its stream URL serves (the sum of its #EXTINF lengths), and each
 * TextureView on screen is handed a SurfaceTexture and told of new frames, as a device's
 * compositor would.
 */
package app.prinero;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class MediaEngine {
    private static final Map<TextureView, SurfaceTexture> handed = new WeakHashMap<>();

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 200));
    }

    /** The playlist's length in ms, or 0 when the stream can't be read (the player then fails). */
    static int duration(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return length(String.valueOf(field.get(source)));
        } catch (Exception e) {
            return 0;
        }
    }

    static int length(String url) {
        try {
            double seconds = 0;
            try (InputStream in = Catalog.open(url).getInputStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                    if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
            return (int) Math.round(seconds * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Hands new TextureViews a texture and tells the others that a frame arrived. */
    public static void frame(View view) {
        if (view instanceof StudioFrame) WebEngine.frame((StudioFrame) view);
        if (view instanceof TextureView && view.isShown()) {
            TextureView texture = (TextureView) view;
            TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
            if (listener != null && !handed.containsKey(texture)) {
                SurfaceTexture surface = new SurfaceTexture(false);
                handed.put(texture, surface);
                texture.setSurfaceTexture(surface);
                listener.onSurfaceTextureAvailable(surface, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            } else if (listener != null) {
                listener.onSurfaceTextureUpdated(handed.get(texture));
            }
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
    }
}
