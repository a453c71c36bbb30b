/*
 * Gesture listener for a player surface: single taps reach the surface's click handler, double
 * taps on the left or right side skip ten seconds, and vertical swipes change window brightness or
 * music volume. onDown snapshots the starting brightness and volume, and each later onScroll
 * applies the total swipe distance to those snapshots rather than to the current values, so a
 * swipe is measured from where it began. Every action needs this surface to be the activity's
 * stage, and the tap actions also require the controls to be unlocked.
 */
package app.prinero;

import android.media.AudioManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

class StageGestures extends GestureDetector.SimpleOnGestureListener {
    private final AudioManager audio;
    private boolean bright;
    final MainActivity activity;
    private float startBright;
    private int startVolume;
    private final FrameLayout surface;

    StageGestures(MainActivity activity, FrameLayout surface, AudioManager audio) {
        this.activity = activity;
        this.surface = surface;
        this.audio = audio;
    }

    /**
     * Returns true so the detector keeps delivering scroll and tap events for this touch; the side
     * is chosen once here and holds for the whole gesture.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        // Left half of the surface adjusts brightness, right half adjusts volume.
        this.bright = event.getX() < this.surface.getWidth() * 0.5f;
        // A negative screenBrightness means the window follows the system setting, so the system
        // brightness (0 to 255, 128 if unreadable) is converted to the window's 0 to 1 scale, e.g.
        // 128 becomes about 0.50.
        this.startBright = this.activity.getWindow().getAttributes().screenBrightness;
        if (this.startBright < 0.0f) {
            this.startBright = Settings.System.getInt(this.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255.0f;
        }
        // Without an AudioManager the start volume is 0.
        this.startVolume = this.audio != null ? this.audio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (!this.activity.controlsLocked && this.surface == this.activity.stage && this.activity.video != null) {
            this.surface.performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // The tap's x is taken as a fraction of the width, with a divisor of at least 1 so a
        // zero-width surface cannot divide by zero. The band from 0.4 to 0.6 acts like a single
        // tap; on a 1000 px surface a tap at x=300 gives 0.3 and skips back 10000 ms, while one at
        // x=800 skips forward.
        if (!this.activity.controlsLocked && this.surface == this.activity.stage && this.activity.ready) {
            float x = event.getX() / Math.max(1, this.surface.getWidth());
            if (x >= 0.4f && x <= 0.6f) {
                this.surface.performClick();
            } else {
                int delta = x < 0.4f ? -10000 : 10000;
                this.activity.skip(delta);
                this.activity.feedback(delta < 0 ? "−10 с" : "+10 с");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
        if (down == null || this.surface != this.activity.stage || this.activity.video == null) {
            return false;
        }
        // Positive when the finger has moved up from where the touch began.
        float rise = down.getY() - event.getY();
        // Until a vertical gesture is recognised the swipe must travel at least 18 dp and its
        // vertical distance must exceed 1.3 times the horizontal one; once verticalGesture is set,
        // later events skip this test.
        if (!this.activity.verticalGesture && (Math.abs(rise) < this.activity.dp(18) || Math.abs(rise) <= Math.abs(event.getX() - down.getX()) * 1.3f)) {
            return false;
        }
        this.activity.verticalGesture = true;
        // Cancels the pending hide of the fullscreen controls while the swipe is in progress.
        this.activity.ui.removeCallbacks(this.activity.hideFullscreenControls);
        // Scales the swipe so that travelling the larger of 110 dp and 70% of the surface height
        // is a change of 1.0; on a 1000 px surface where 110 dp is under 700 px, a 350 px upward
        // swipe gives 0.5.
        float change = rise / Math.max(this.activity.dp(110), this.surface.getHeight() * 0.7f);
        if (this.bright) {
            WindowManager.LayoutParams attributes = this.activity.getWindow().getAttributes();
            // Brightness is clamped to 0.02..1.0; a start of 0.3 plus 0.5 gives 0.8, shown as 80%.
            attributes.screenBrightness = Math.max(0.02f, Math.min(1.0f, this.startBright + change));
            this.activity.getWindow().setAttributes(attributes);
            this.activity.feedback("Яркость  " + Math.round(attributes.screenBrightness * 100.0f) + "%");
        } else if (this.audio != null && !this.audio.isVolumeFixed()) {
            int streamMaxVolume = this.audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume moves by the same fraction of the stream maximum and is clamped to 0..max;
            // with max 15, start 5 and 0.5, 7.5 rounds to 8 for a level of 13, shown as 87%. The
            // level is only written when it differs, and flag 0 shows no system volume UI.
            int volume = Math.max(0, Math.min(streamMaxVolume, this.startVolume + Math.round(streamMaxVolume * change)));
            if (volume != this.audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                this.audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            this.activity.feedback("Громкость  " + Math.round((volume * 100.0f) / Math.max(1, streamMaxVolume)) + "%");
        }
        return true;
    }
}
