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

class MainActivity$5 extends GestureDetector.SimpleOnGestureListener {
    private final AudioManager audio;
    private boolean bright;
    final /* synthetic */ MainActivity this$0;
    private float startBright;
    private int startVolume;
    private final FrameLayout surface;

    MainActivity$5(MainActivity mainActivity, FrameLayout frameLayout, AudioManager audioManager) {
        this.this$0 = mainActivity;
        this.surface = frameLayout;
        this.audio = audioManager;
    }

    /**
     * Returns true so the detector keeps delivering scroll and tap events for this touch; the side
     * is chosen once here and holds for the whole gesture.
     */
    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public boolean onDown(MotionEvent motionEvent) {
        // Left half of the surface adjusts brightness, right half adjusts volume.
        this.bright = motionEvent.getX() < this.surface.getWidth() * 0.5f;
        // A negative screenBrightness means the window follows the system setting, so the system
        // brightness (0 to 255, 128 if unreadable) is converted to the window's 0 to 1 scale, e.g.
        // 128 becomes about 0.50.
        this.startBright = this.this$0.getWindow().getAttributes().screenBrightness;
        if (this.startBright < 0.0f) {
            this.startBright = Settings.System.getInt(this.this$0.getContentResolver(), "screen_brightness", 128) / 255.0f;
        }
        // Stream 3 is the music stream; without an AudioManager the start volume is 0.
        this.startVolume = this.audio != null ? this.audio.getStreamVolume(3) : 0;
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (!this.this$0.controlsLocked && this.surface == this.this$0.stage && this.this$0.video != null) {
            this.surface.performClick();
            return true;
        }
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // The tap's x is taken as a fraction of the width, with a divisor of at least 1 so a
        // zero-width surface cannot divide by zero. The band from 0.4 to 0.6 acts like a single
        // tap; on a 1000 px surface a tap at x=300 gives 0.3 and skips back 10000 ms, while one at
        // x=800 skips forward.
        if (!this.this$0.controlsLocked && this.surface == this.this$0.stage && this.this$0.ready) {
            float x = motionEvent.getX() / Math.max(1, this.surface.getWidth());
            if (x >= 0.4f && x <= 0.6f) {
                this.surface.performClick();
            } else {
                int i = x < 0.4f ? -10000 : 10000;
                this.this$0.skip(i);
                this.this$0.feedback(i < 0 ? "−10 с" : "+10 с");
            }
            return true;
        }
        return false;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        if (motionEvent == null || this.surface != this.this$0.stage || this.this$0.video == null) {
            return false;
        }
        // Positive when the finger has moved up from where the touch began.
        float y = motionEvent.getY() - motionEvent2.getY();
        // Until a vertical gesture is recognised the swipe must travel at least 18 dp and its
        // vertical distance must exceed 1.3 times the horizontal one; once verticalGesture is set,
        // later events skip this test.
        if (!this.this$0.verticalGesture && (Math.abs(y) < this.this$0.dp(18) || Math.abs(y) <= Math.abs(motionEvent2.getX() - motionEvent.getX()) * 1.3f)) {
            return false;
        }
        this.this$0.verticalGesture = true;
        // Cancels the pending hide of the fullscreen controls while the swipe is in progress.
        this.this$0.ui.removeCallbacks(this.this$0.hideFullscreenControls);
        // Scales the swipe so that travelling the larger of 110 dp and 70% of the surface height
        // is a change of 1.0; on a 1000 px surface where 110 dp is under 700 px, a 350 px upward
        // swipe gives 0.5.
        float max = y / Math.max(this.this$0.dp(110), this.surface.getHeight() * 0.7f);
        if (this.bright) {
            WindowManager.LayoutParams attributes = this.this$0.getWindow().getAttributes();
            // Brightness is clamped to 0.02..1.0; a start of 0.3 plus 0.5 gives 0.8, shown as 80%.
            attributes.screenBrightness = Math.max(0.02f, Math.min(1.0f, this.startBright + max));
            this.this$0.getWindow().setAttributes(attributes);
            this.this$0.feedback("Яркость  " + Math.round(attributes.screenBrightness * 100.0f) + "%");
        } else if (this.audio != null && !this.audio.isVolumeFixed()) {
            int streamMaxVolume = this.audio.getStreamMaxVolume(3);
            // Volume moves by the same fraction of the stream maximum and is clamped to 0..max;
            // with max 15, start 5 and 0.5, 7.5 rounds to 8 for a level of 13, shown as 87%. The
            // level is only written when it differs, and flag 0 shows no system volume UI.
            int max2 = Math.max(0, Math.min(streamMaxVolume, this.startVolume + Math.round(streamMaxVolume * max)));
            if (max2 != this.audio.getStreamVolume(3)) {
                this.audio.setStreamVolume(3, max2, 0);
            }
            this.this$0.feedback("Громкость  " + Math.round((max2 * 100.0f) / Math.max(1, streamMaxVolume)) + "%");
        }
        return true;
    }
}
