/*
 * Plays a video with a MediaPlayer inside a TextureView, decoding either straight onto the view's
 * own texture (direct) or into an input texture that an AnimeRenderer bound to the view's texture
 * hands back. The surface callbacks drive the lifecycle: a new texture either opens the player at
 * once or waits for the renderer's ready callback, and a renderer failure tears the player down
 * and reopens it on the view's texture. A player is only created once both a source URI and a
 * decoder texture exist, so setVideoURI and surface availability may arrive in either order. Every
 * player callback checks that it comes from the current media, so callbacks from replaced or
 * released players do nothing.
 */
package app.prinero;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import java.io.IOException;

final class TextureVideo extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * When true, no renderer is ever created and the player draws straight onto the view's
     * texture.
     */
    private final boolean direct;
    private final AudioManager audio;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build();
    private final AudioFocusRequest focus = new AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).build();

    private MediaPlayer media;
    private Surface surface;
    /**
     * Texture the player should draw into; it is null until the surface callbacks provide one,
     * which is what lets setVideoURI defer opening.
     */
    private SurfaceTexture decoder;
    private AnimeRenderer renderer;
    private Uri source;
    private int videoWidth;
    private int videoHeight;
    private int strength;
    private int lastPosition;
    private int duration;
    /**
     * Set on every texture update and cleared by consumeFrame.
     */
    private boolean receivedFrame;
    private boolean enhance;
    /**
     * Set after the renderer fails, and reset only when a new view texture arrives.
     */
    private boolean fallback;
    /**
     * Limits the warning toast to once per view texture.
     */
    private boolean warned;
    private Runnable beforeSurfaceRelease;
    private Runnable sizeChanged;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnErrorListener error;
    private MediaPlayer.OnCompletionListener completion;

    TextureVideo(Context context, boolean direct) {
        super(context);
        this.direct = direct;
        audio = context.getSystemService(AudioManager.class);
        setSurfaceTextureListener(this);
    }

    int heightPx() {
        return videoHeight;
    }

    boolean processed() {
        return renderer != null && renderer.processed();
    }

    /**
     * Becomes false after a renderer failure or after the renderer reports itself unavailable,
     * since both paths set warned.
     */
    boolean availableCNN() {
        return !fallback && !warned;
    }

    /**
     * Called again from the size-change listener, so the renderer always receives the latest video
     * dimensions. After a fallback, turning enhancement on warns once.
     */
    void configure(boolean enhance, int strength) {
        this.enhance = enhance;
        this.strength = strength;
        if (renderer != null) renderer.configure(videoWidth, videoHeight, enhance, strength);
        if (enhance && fallback && !warned) warn();
    }

    private void warn() {
        warned = true;
        Toast.makeText(getContext(),
                "Anime4K недоступен. Включено обычное масштабирование.",
                Toast.LENGTH_LONG).show();
    }

    void setOnPreparedListener(MediaPlayer.OnPreparedListener p) {
        prepared = p;
    }

    void setOnErrorListener(MediaPlayer.OnErrorListener e) {
        error = e;
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener c) {
        completion = c;
    }

    void setBeforeSurfaceRelease(Runnable runnable) {
        beforeSurfaceRelease = runnable;
    }

    void setSizeChanged(Runnable runnable) {
        sizeChanged = runnable;
    }

    double aspect() {
        // Falls back to 16:9 until a height is known; a 1920x1080 video gives about 1.778.
        return videoHeight > 0 ? (double) videoWidth / videoHeight : 16.0 / 9.0;
    }

    void setVideoURI(Uri uri) {
        source = uri;
        // With no decoder yet, opening waits until a texture becomes available.
        if (decoder != null) open(decoder);
    }

    private void open(SurfaceTexture texture) {
        // Does nothing while a player exists, so a new URI only takes effect after release.
        if (source == null || media != null) return;
        MediaPlayer player = new MediaPlayer();
        media = player;
        // This Surface is owned here and released together with the player in release().
        surface = new Surface(texture);
        try {
            player.setAudioAttributes(attributes);
            player.setSurface(surface);
            // Callbacks from a player that has since been replaced or released are ignored.
            player.setOnVideoSizeChangedListener((current, width, height) -> {
                if (current != media || width <= 0 || height <= 0) return;
                videoWidth = width;
                videoHeight = height;
                configure(enhance, strength);
                if (sizeChanged != null) sizeChanged.run();
            });
            player.setOnPreparedListener(current -> {
                if (current != media) return;
                if (videoWidth == 0 && current.getVideoHeight() > 0) {
                    videoWidth = current.getVideoWidth();
                    videoHeight = current.getVideoHeight();
                    if (sizeChanged != null) sizeChanged.run();
                }
                // Cached so getDuration never has to query the player's state.
                duration = current.getDuration();
                if (prepared != null) prepared.onPrepared(current);
            });
            player.setOnCompletionListener(current -> {
                if (current == media) setKeepScreenOn(false);
                if (current == media && completion != null) completion.onCompletion(current);
            });
            player.setOnErrorListener((current, what, extra) -> {
                if (current == media) setKeepScreenOn(false);
                // Returning true marks the error as handled; errors from stale players and errors
                // with no listener are both swallowed.
                return current != media || error == null || error.onError(current, what, extra);
            });
            player.setDataSource(getContext(), source);
            player.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            // Any failure during setup is reported as MEDIA_ERROR_UNKNOWN with extra 0, then
            // release clears media so a later open can try again.
            if (error != null) error.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            release();
        }
    }

    void start() {
        if (media == null) return;
        // Audio focus is requested before playback starts, and abandoned in release.
        if (audio != null) audio.requestAudioFocus(focus);
        media.start();
        setKeepScreenOn(true);
    }

    void pause() {
        if (media != null) media.pause();
        setKeepScreenOn(false);
    }

    boolean isPlaying() {
        try {
            // A player in an invalid state throws here; that case is reported as not playing.
            return media != null && media.isPlaying();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    int getCurrentPosition() {
        if (media != null) {
            try {
                lastPosition = media.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        // Keeps the last successful reading, so the last known position is still returned after
        // release or a failed query.
        return lastPosition;
    }

    void seekTo(int position) {
        if (media != null) media.seekTo(position);
        lastPosition = position;
    }

    int getDuration() {
        return duration;
    }

    void stopPlayback() {
        // Clearing the source stops the next available texture from reopening the video.
        source = null;
        release();
    }

    private void release() {
        MediaPlayer current = media;
        // Cleared before releasing so any callback from this player fails the identity check.
        media = null;
        setKeepScreenOn(false);
        if (current != null) {
            current.release();
            if (audio != null) audio.abandonAudioFocusRequest(focus);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (direct) {
            decoder = texture;
            open(texture);
            return;
        }

        // A fresh texture gives the renderer another chance, even after an earlier fallback.
        fallback = false;
        warned = false;
        renderer = new AnimeRenderer(getResources(), texture, new AnimeRenderer.Listener() {
            @Override
            public void ready(SurfaceTexture renderInput) {
                post(() -> {
                    // Posted to the UI thread, and skipped if the view's texture was replaced or a
                    // fallback has already happened.
                    if (getSurfaceTexture() != texture || fallback) return;
                    decoder = renderInput;
                    open(renderInput);
                });
            }

            @Override
            public void unavailable() {
                post(() -> {
                    if (getSurfaceTexture() == texture) warn();
                });
            }

            @Override
            public void failed() {
                // Drop the renderer and play straight onto the view's own texture.
                post(() -> {
                    // The renderer null check stops a second failure from running the fallback
                    // twice.
                    if (getSurfaceTexture() != texture || fallback || renderer == null) return;
                    fallback = true;
                    // Runs before the player's surface goes away, in the same order as in
                    // onSurfaceTextureDestroyed.
                    if (beforeSurfaceRelease != null) beforeSurfaceRelease.run();
                    release();
                    // Until the reopen below, a new URI waits instead of opening on the broken
                    // renderer's input.
                    decoder = null;
                    AnimeRenderer broken = renderer;
                    renderer = null;
                    // The player is reopened on the view's texture only after the broken renderer
                    // has finished closing.
                    broken.close(() -> post(() -> {
                        if (getSurfaceTexture() != texture) return;
                        decoder = texture;
                        if (enhance) warn();
                        open(texture);
                    }));
                });
            }
        });
        // Applies the current enhancement settings to the new renderer.
        configure(enhance, strength);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (renderer != null) renderer.resize();
    }

    boolean consumeFrame() {
        // Reports whether any frame arrived since the previous call.
        boolean current = receivedFrame;
        receivedFrame = false;
        return current;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        receivedFrame = true;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (beforeSurfaceRelease != null) beforeSurfaceRelease.run();
        release();
        decoder = null;
        // Returning true lets the view release the texture itself; with a renderer, false is
        // returned because close releases it later.
        if (renderer == null) return true;
        // The texture is released once the renderer has shut down.
        renderer.close(texture::release);
        renderer = null;
        return false;
    }
}
