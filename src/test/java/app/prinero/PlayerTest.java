/*
 * Plays episodes through MainActivity against the local server and MediaEngine, both set up before
 * each test. It checks seeking, the skip-opening button, fullscreen, the control lock, recovery
 * after a renderer failure and the hand-over from a studio's frame to the native player. Time
 * moves only when a test says so. play advances the main looper in 50 ms steps and lets
 * MediaEngine hand out frames after each step. Private renderer state is reached by reflection to
 * stage a failure at a chosen moment.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    MainActivity activity;

    @Before public void start() throws Exception {
        CatalogServer.start();
        MediaEngine.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets time pass on the main looper while the device hands out frames. */
    void play(int ms) {
        // Takes ceil(ms / 50) steps, so play(1000) is 20 steps and play(120) is three, 150 ms.
        for (int i = 0; i < ms; i += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            MediaEngine.frame(activity.getWindow().getDecorView());
        }
    }

    boolean bars() {
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }

    /** Reads a private field; the renderer's listener, worker and thread play the GPU's part here. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    View view(String text) {
        return MainActivityTest.find(activity.getWindow().getDecorView(), text);
    }

    void openEpisodeOne() throws Exception {
        activity.openRelease(Catalog.release(9000).title);
        CatalogTest.until(() -> view("Серия 1. Серия 1  1080, 720p") != null);
        MainActivityTest.tap(activity, "Серия 1. Серия 1  1080, 720p");
        play(1000);
    }

    @Test public void episodePlaysSkipsAndGoesOnToTheNext() throws Exception {
        openEpisodeOne();
        assertTrue(activity.video.isPlaying());
        // The server's playlist has six ten-second segments, so 60 s is the whole episode.
        assertEquals(60000, activity.video.getDuration());
        assertNull(view("Загрузка…"));
        int before = activity.video.getCurrentPosition();
        assertTrue(before > 0);
        MainActivityTest.tap(activity, "+10 с");
        assertTrue(activity.video.getCurrentPosition() >= before + 10000);
        // A full minute carries playback past the end, after which the next episode's label must
        // show.
        play(60000);
        assertNotNull(view("Серия 2"));
    }

    @Test public void skipOpeningShowsOnlyInsideTheOpening() throws Exception {
        openEpisodeOne();
        assertNull(view("Пропустить опенинг")); // the opening starts at 5 s
        // The server puts every opening at 5 to 25 s. After about 6 s played the button shows, and
        // the skip lands at 25 s, so one more second leaves the position between 25 and 30 s.
        play(5000);
        MainActivityTest.tap(activity, "Пропустить опенинг");
        play(1000);
        assertTrue(activity.video.getCurrentPosition() >= 25000 && activity.video.getCurrentPosition() < 30000);
        assertTrue(activity.video.isPlaying());
        assertNull(view("Пропустить опенинг"));
    }

    @Test public void playerHidesTheBarAndFullscreenHidesTheSystemBarsUntilClosed() throws Exception {
        openEpisodeOne();
        assertNull(view("Каталог"));
        MainActivityTest.tap(activity, "Экран");
        assertFalse(bars());
        MainActivityTest.tap(activity, "Назад");
        assertTrue(bars());
        assertNotNull(view("Каталог"));
    }

    @Test public void aRendererFailureReopensThePlayerOnTheViewsOwnTexture() throws Exception {
        activity.prefs.edit().putBoolean("enhance", true).commit();
        openEpisodeOne();
        TextureVideo video = activity.video;
        CatalogTest.until(video::isPlaying); // on the renderer's input
        Object renderer = field(video, "renderer");
        CountDownLatch closing = new CountDownLatch(1); // holds the broken renderer's close back
        ((Handler) field(renderer, "worker")).post(() -> { try { closing.await(); } catch (InterruptedException e) { } });
        ((AnimeRenderer.Listener) field(renderer, "listener")).failed();
        // Drains the main looper with the worker still held, so whatever the failure posts to the
        // main thread runs before the new URI is set.
        ShadowLooper.idleMainLooper();
        video.setVideoURI((Uri) field(video, "source")); // a new URI while the renderer closes
        // Only now can the worker run the close; the join then waits up to 5 s for the renderer
        // thread to end.
        closing.countDown();
        ((Thread) field(renderer, "thread")).join(5000);
        play(1000);
        assertTrue(video.isPlaying());
        // The player must end up on a Surface built from the view's own SurfaceTexture, as the
        // Robolectric shadow reports it.
        assertEquals(video.getSurfaceTexture(), ((ShadowSurface) Shadow.extract(field(video, "surface"))).getSurfaceTexture());
    }

    @Test public void lockBlocksTheDoubleTapSkip() throws Exception {
        openEpisodeOne();
        MainActivityTest.tap(activity, "Замок");
        assertTrue(activity.controlsLocked);
        int before = activity.video.getCurrentPosition();
        long now = SystemClock.uptimeMillis();
        // Both taps land at 90% of the stage's width, 100 ms apart, each lifted 30 ms after going
        // down, the pattern of a double tap on the right.
        float x = activity.stage.getWidth() * 0.9f;
        for (int tap = 0; tap < 2; tap++) {
            activity.stage.dispatchTouchEvent(MotionEvent.obtain(now, now + tap * 100, MotionEvent.ACTION_DOWN, x, 100, 0));
            activity.stage.dispatchTouchEvent(MotionEvent.obtain(now, now + tap * 100 + 30, MotionEvent.ACTION_UP, x, 100, 0));
        }
        // With the lock on, the position must not have jumped the 10 s a double tap would skip.
        assertFalse(activity.video.getCurrentPosition() >= before + 10000);
    }

    @Test public void studioEpisodesPlayDirectlyOrSayThereIsNoPlayer() throws Exception {
        activity.openRelease(Catalog.release(Catalog.CLOVER_SEASON_TWO).title);
        MainActivityTest.tap(activity, Catalog.STUDIO);
        CatalogTest.until(() -> view("Серия 3") != null);
        MainActivityTest.tap(activity, "Серия 3");
        // The server lists only another team's player for episode 3, so the app must toast that
        // the studio has none and create no stage.
        CatalogTest.until(() -> "У студии нет плеера для этой серии".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(activity.stage);
        MainActivityTest.tap(activity, "Серия 1");
        CatalogTest.until(() -> activity.video != null);
        play(1000);
        assertTrue(activity.video.isPlaying());
        TextureVideo first = activity.video;
        play(60000); // its end opens "Серия 2", whose player page plays in the frame, then natively
        // Each poll also plays 100 ms, so the wait keeps time moving until a new player replaces
        // the first.
        CatalogTest.until(() -> { play(100); return activity.video != first; });
    }

    @Test public void studioFrameHandsOverToTheNativePlayerAtItsPosition() throws Exception {
        activity.openRelease(Catalog.release(Catalog.CLOVER_SEASON_TWO).title);
        MainActivityTest.tap(activity, Catalog.STUDIO);
        CatalogTest.until(() -> view("Серия 2") != null);
        MainActivityTest.tap(activity, "Серия 2");
        // Episode 2 has only a player page, so a studio frame appears first.
        CatalogTest.until(() -> activity.studio != null);
        play(3000); // the advert's 20 s don't match the frame's 60 s and are passed over
        CatalogTest.until(() -> { play(100); return activity.video != null; });
        play(500);
        assertNull(activity.studio);
        assertTrue(activity.video.isPlaying());
        // The native player must take over at the frame's position, at least the 3 s already
        // played, with the frame gone.
        assertTrue(activity.video.getCurrentPosition() >= 3000);
        play(60000); // its end asks for "Серия 3", which has no player
        CatalogTest.until(() -> "У студии нет плеера для этой серии".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
