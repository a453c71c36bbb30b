/*
 * Shows a thumbnail of the video at a seek position by driving a second, muted MediaPlayer that
 * renders into a TextureView inside a floating card. show runs on the UI side, rounds the position
 * to a whole second and queues a decode message on the worker looper; decode seeks the player
 * there, onSeekComplete starts playback, and onSurfaceTextureUpdated reveals the frame once enough
 * frames have arrived, then asks the worker to pause again. The wanted, requested, rendering and
 * displayed positions start at -1 and tie these steps together across threads. After an error the
 * failed flag stays set, and close tears everything down on the worker.
 */
package app.prinero;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SeekPreview implements TextureView.SurfaceTextureListener {
    private final FrameLayout card;
    private volatile boolean closed;
    private final Context context;
    private MediaPlayer decoder;
    private volatile boolean failed;
    private int frameCount;
    private boolean ready;
    private boolean seeking;
    private final String source;
    private Surface surface;
    private final TextureView texture;
    private final TextView mask;
    private final TextView clock;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable slowFrame = this::showSlowFrame;
    /**
     * Second the user is currently pointing at, written by show and read by the worker and texture
     * callbacks.
     */
    private volatile int wanted = -1;
    /**
     * Second whose frame is on screen; -1 when the visible frame does not match wanted.
     */
    private volatile int displayed = -1;
    /**
     * Second last passed to seekTo; compared to wanted after the seek to spot a request that
     * changed mid-seek.
     */
    private int requested = -1;
    /**
     * Second the player is playing out to the texture after a seek, cleared once the frame is
     * shown and the player paused, or when a new decode begins.
     */
    private volatile int rendering = -1;
    /**
     * frameKey and frameCount count texture updates for one rendering position so the reveal can
     * wait for a second frame.
     */
    private int frameKey = -1;
    /**
     * Handler on the supplied looper; player setup, seeks, pauses and release are done on its
     * thread, and message 1 means run decode.
     */
    private final Handler worker;

    SeekPreview(Context context, String source, FrameLayout card, TextureView texture, TextView mask, TextView clock, Looper looper) {
        this.context = context.getApplicationContext();
        this.source = source;
        this.card = card;
        this.texture = texture;
        this.mask = mask;
        this.clock = clock;
        this.worker = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 1) {
                    SeekPreview.this.decode();
                    return true;
                }
                return false;
            }
        });
        texture.setSurfaceTextureListener(this);
        // If the texture already has a surface, sets up the player immediately instead of waiting
        // for the listener callback.
        if (texture.isAvailable()) {
            onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        }
    }

    /**
     * Posted 6 s after each new wanted second; if that frame is still not displayed and the
     * preview has not failed, the mask says the frame is not available yet.
     */
    private void showSlowFrame() {
        if (!this.closed && !this.failed && this.displayed != this.wanted) {
            this.mask.setText("Кадр пока недоступен");
        }
    }

    void show(int position, String time, float x) {
        if (this.closed) {
            return;
        }
        this.card.setTranslationX(x);
        this.card.setVisibility(View.VISIBLE);
        this.clock.setText(time);
        // Previews are requested at whole-second positions.
        int second = Math.max(0, (position / 1000) * 1000);
        // Repeated calls for the same second only move the card and update the clock; e.g. 12345
        // and 12900 both map to 12000, and a negative position maps to 0.
        if (this.wanted == second) {
            return;
        }
        this.wanted = second;
        this.main.removeCallbacks(this.slowFrame);
        this.main.postDelayed(this.slowFrame, 6000L);
        // Moving to a different second forgets the shown frame, so the mask is shown and the new
        // frame has to be fetched.
        if (second != this.displayed) {
            this.displayed = -1;
        }
        this.mask.setVisibility(this.displayed == second ? View.GONE : View.VISIBLE);
        if (this.displayed == second || this.failed) {
            return;
        }
        this.mask.setText("Загрузка кадра…");
        // At most one decode message is queued; it reads wanted when it runs, so rapid scrubbing
        // is coalesced, and the 70 ms delay lets the pointer settle first.
        if (this.worker.hasMessages(1)) {
            return;
        }
        this.worker.sendEmptyMessageDelayed(1, 70L);
    }

    private void decode() {
        // Skips when the player is not prepared, a seek is already in flight (onSeekComplete calls
        // back in), or the wanted second is already shown or being rendered.
        if (this.closed || this.failed || !this.ready || this.seeking || this.wanted < 0 || this.wanted == this.displayed || this.rendering == this.wanted) {
            return;
        }
        try {
            // Clearing rendering first stops onSurfaceTextureUpdated from revealing frames that
            // belong to the previous position.
            this.rendering = -1;
            this.requested = this.wanted;
            this.seeking = true;
            if (this.decoder.isPlaying()) {
                this.decoder.pause();
            }
            int duration = this.decoder.getDuration();
            if (duration > 0) {
                // SEEK_CLOSEST decodes the exact position rather than a nearby key frame; the
                // target stays 250 ms before the end, e.g. 90000 becomes 89750 for a 90000 ms
                // video.
                this.decoder.seekTo(Math.min(this.requested, Math.max(0, duration - 250)), MediaPlayer.SEEK_CLOSEST);
            } else {
                this.decoder.seekTo(this.requested, MediaPlayer.SEEK_CLOSEST);
            }
        } catch (RuntimeException unused) {
            fail();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (this.closed) {
            return;
        }
        // The Surface wrapper is made here but the player is built on the worker; if by then the
        // preview is closed, failed or already set up, the wrapper is released instead of kept.
        final Surface surface = new Surface(surfaceTexture);
        this.worker.post(new Runnable() {
            @Override
            public void run() {
                if (SeekPreview.this.closed || SeekPreview.this.decoder != null || SeekPreview.this.failed) {
                    surface.release();
                    return;
                }
                SeekPreview.this.surface = surface;
                try {
                    SeekPreview.this.decoder = new MediaPlayer();
                    SeekPreview.this.decoder.setSurface(SeekPreview.this.surface);
                    SeekPreview.this.decoder.setVolume(0.0f, 0.0f);
                    SeekPreview.this.decoder.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            SeekPreview.this.fail();
                            return true;
                        }
                    });
                    SeekPreview.this.decoder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if (SeekPreview.this.closed || SeekPreview.this.failed) {
                                return;
                            }
                            // Preparation may finish after show has already set wanted, so decode
                            // is tried straight away.
                            SeekPreview.this.ready = true;
                            SeekPreview.this.decode();
                        }
                    });
                    SeekPreview.this.decoder.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                            if (SeekPreview.this.closed || SeekPreview.this.failed) {
                                return;
                            }
                            SeekPreview.this.seeking = false;
                            // If the user moved on during the seek, seek again to the new second
                            // instead of rendering a stale one.
                            if (SeekPreview.this.requested != SeekPreview.this.wanted) {
                                SeekPreview.this.decode();
                                return;
                            }
                            try {
                                // rendering is set before start so that texture updates produced
                                // by playback are attributed to this second.
                                SeekPreview.this.rendering = SeekPreview.this.requested;
                                mediaPlayer.start();
                            } catch (RuntimeException unused) {
                                SeekPreview.this.fail();
                            }
                        }
                    });
                    // Any setup exception, including a source that cannot be opened, puts the
                    // preview into the failed state.
                    SeekPreview.this.decoder.setDataSource(SeekPreview.this.context, Uri.parse(SeekPreview.this.source));
                    SeekPreview.this.decoder.prepareAsync();
                } catch (Exception unused) {
                    SeekPreview.this.fail();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Called on the UI thread for each new texture frame; rendering is read once so the checks
        // and the reveal use the same value.
        final int frame = this.rendering;
        if (this.closed || frame < 0 || frame != this.wanted || this.displayed == frame) {
            return;
        }
        // A new position restarts the frame count, e.g. frames counted for 12000 do not count
        // toward 13000.
        if (this.frameKey != frame) {
            this.frameCount = 0;
            this.frameKey = frame;
        }
        // Reveal the preview only once a second frame for the position has arrived.
        this.frameCount++;
        if (this.frameCount < 2) {
            return;
        }
        this.frameCount = 0;
        this.frameKey = -1;
        this.displayed = frame;
        this.main.removeCallbacks(this.slowFrame);
        this.mask.setVisibility(View.GONE);
        // Pausing is handed to the worker and only happens if rendering still names this frame, so
        // a newer seek that started meanwhile is not paused.
        this.worker.post(new Runnable() {
            @Override
            public void run() {
                if (SeekPreview.this.closed || SeekPreview.this.failed || SeekPreview.this.rendering != frame) {
                    return;
                }
                SeekPreview.this.rendering = -1;
                try {
                    if (SeekPreview.this.decoder.isPlaying()) {
                        SeekPreview.this.decoder.pause();
                    }
                } catch (RuntimeException unused) {
                    SeekPreview.this.fail();
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        close();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * Releases the player on the calling thread and posts the message to the UI thread, where it
     * also cancels the slow-frame notice; once failed, show no longer queues decodes and decode
     * returns at once.
     */
    private void fail() {
        this.failed = true;
        this.rendering = -1;
        releaseDecoder();
        this.main.post(new Runnable() {
            @Override
            public void run() {
                if (SeekPreview.this.closed) {
                    return;
                }
                SeekPreview.this.main.removeCallbacks(SeekPreview.this.slowFrame);
                SeekPreview.this.mask.setText("Кадр недоступен");
                SeekPreview.this.mask.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Releases the player before the Surface it draws into; both fields end null so a second call
     * does nothing.
     */
    private void releaseDecoder() {
        if (this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    /**
     * Repeat calls return at once; detaching the listener and dropping the queued decode happen
     * immediately, while the release is posted to the worker so it runs after worker tasks already
     * queued.
     */
    void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.texture.setSurfaceTextureListener(null);
        this.worker.removeMessages(1);
        this.main.removeCallbacks(this.slowFrame);
        this.worker.post(new Runnable() {
            @Override
            public final void run() {
                SeekPreview.this.releaseDecoder();
            }
        });
    }
}
