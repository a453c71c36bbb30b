/*
 * Holds the view-tree helpers that the other Robolectric tests share, plus two tests of the start
 * screen's tabs and the stored theme. find walks the tree depth first. tap clicks the nearest
 * clickable ancestor of a found label and then drains the main looper, so the click's effects show
 * before the caller asserts.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static TextView find(View view, String text) {
        // Only a shown view counts, so labels on hidden pages are skipped; the first match in
        // child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView tap(MainActivity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // A label may sit inside a clickable row, so the click goes to the nearest ancestor with a
        // listener; the climb stops at the root, whose parent is not a View.
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
        // Returns the label rather than the clicked ancestor, so callers can check its selected
        // state.
        return view;
    }

    @Test public void startShowsBothTabsAndSwitches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Каталог"));
        assertNull(find(root, "Тема"));
        tap(activity, "Настройки");
        assertNotNull(find(root, "Тема"));
    }

    @Test public void themeChoiceIsStoredRebuiltAndKeptOverRestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), "Настройки");
        tap(controller.get(), Palette.FOREST.label);
        assertEquals(Palette.FOREST, controller.get().palette);
        assertTrue(find(controller.get().getWindow().getDecorView(), Palette.FOREST.label).isSelected());
        // The first instance is destroyed before a fresh one is built, so the palette can only
        // come from stored settings.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Palette.FOREST, again.palette);
    }
}
