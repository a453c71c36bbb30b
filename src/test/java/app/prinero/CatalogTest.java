/*
 * Exercises catalogue browsing, search, filtering and release pages against the local HTTPS server
 * that CatalogServer starts. Some tests call Catalog's static methods directly, and others drive a
 * MainActivity built by Robolectric through MainActivityTest's find and tap helpers. UI tests wait
 * for background loads with until. The server's homeDown switch is static, so the @After method
 * clears it to keep one test's outage from reaching the next.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * start returns at once when the server already runs, so calling it before every test starts
     * it only once per JVM and reads the rows only once.
     */
    @Before public void server() throws Exception { CatalogServer.start(); }
    @After public void homeBack() { CatalogServer.homeDown = false; }

    /**
     * Polls up to 300 times. Each round sleeps 20 ms of real time for background threads, then
     * advances the paused main looper by 20 ms so posted results get delivered, about 6 s in all.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); }
        // Evaluates the condition once more even after the loop saw it pass, so a condition with
        // side effects, such as PlayerTest's polls that call play, runs one extra time.
        assertTrue(done.getAsBoolean());
    }

    @Test public void searchInTheRunningActivityListsRowsWithVostTitles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> activity.titles.size() == 24);
        EditText search = (EditText) MainActivityTest.find(activity.getWindow().getDecorView(), "");
        search.setText("Вет");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The local server lowercases both sides, turns ё into е and searches the main,
        // alternative and English names joined together.
        until(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "Ветряная мельница") != null);
        assertNotNull(MainActivityTest.find(activity.getWindow().getDecorView(), "Ветер над Мидорикавой"));
        assertEquals(3, activity.titles.size()); // with "Клинок рассвета"; the VOST twin of Мидорикава is dropped
    }

    @Test public void filterAcceptsYearsAndRejectsABadEntry() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText years = new EditText(activity);
        Dialog dialog = new Dialog(activity);
        dialog.show();
        String[] filter = {null};
        int[] range = new int[2], reloads = {0};
        Set<String> types = new TreeSet<>(Set.of("OVA", "TV"));
        years.setText("2020-2015");
        new FilterApply(activity, years, value -> filter[0] = value, types, range, dialog, () -> reloads[0]++).run();
        assertNotNull(years.getError());
        assertTrue(dialog.isShowing());
        assertNull(filter[0]);
        years.setText("2015-2020");
        new FilterApply(activity, years, value -> filter[0] = value, types, range, dialog, () -> reloads[0]++).run();
        // With %5B and %5D decoded to [ and ], this reads f[types][]=TV, f[types][]=OVA,
        // f[years][from_year]=2015, f[years][to_year]=2020, the keys the server's catalogue
        // handler reads; the TreeSet above iterates OVA before TV.
        assertEquals("&f%5Btypes%5D%5B%5D=TV&f%5Btypes%5D%5B%5D=OVA&f%5Byears%5D%5Bfrom_year%5D=2015&f%5Byears%5D%5Bto_year%5D=2020", filter[0]);
        assertFalse(dialog.isShowing());
        assertEquals(1, reloads[0]);
        Catalog.Page page = Catalog.browse("", 1, filter[0]);
        for (Catalog.Title title : page.titles) assertTrue(title.year >= 2015 && title.year <= 2020 && (title.type.equals("TV") || title.type.equals("OVA")));
        // Without this the loop above would pass on an empty page.
        assertFalse(page.titles.isEmpty());
    }

    @Test public void filterDialogTogglesTypeChipsAndAppliesThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(activity, "Фильтр");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // TV is tapped once and OVA twice, so each tap toggles a chip: TV ends selected and OVA
        // off again.
        for (String type : new String[]{"TV", "OVA", "OVA"}) MainActivityTest.find(dialog, type).performClick();
        TextView tv = MainActivityTest.find(dialog, "TV");
        assertTrue(tv.isSelected());
        assertEquals(activity.palette.bg, tv.getCurrentTextColor());
        assertFalse(MainActivityTest.find(dialog, "OVA").isSelected());
        MainActivityTest.find(dialog, "Применить").performClick();
        assertEquals("&f%5Btypes%5D%5B%5D=TV", activity.filter);
        until(() -> activity.titles.size() == 11);
    }

    @Test public void homeFailureFallsBackToTheMirror() throws Exception {
        // With homeDown set, the home host answers 500 to every request, while the mirror host,
        // served by the same handler, still gives the full page.
        CatalogServer.homeDown = true;
        assertEquals(24, Catalog.browse("", 1).titles.size());
    }

    @Test public void pagingStopsAtTheLastPage() throws Exception {
        // The server reports total_pages as the ceiling of matches over the limit; with 24 per
        // page as on page 1, 8 titles on page 2 mean 32 matches and (32 + 23) / 24 = 2 pages.
        assertTrue(Catalog.browse("", 1).more);
        Catalog.Page last = Catalog.browse("", 2);
        assertFalse(last.more);
        assertEquals(8, last.titles.size());
    }

    @Test public void releaseListsEpisodesPerSource() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "Ветер над Мидорикавой") != null);
        MainActivityTest.tap(activity, "Ветер над Мидорикавой");
        until(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "Серия 3. Серия 3  1080, 720p") != null);
        assertNull(MainActivityTest.find(activity.getWindow().getDecorView(), Catalog.STUDIO));
        assertTrue(MainActivityTest.tap(activity, Catalog.VOST).isSelected());
        until(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "Серия 3. Серия 3  720, 480p") != null);
        MainActivityTest.tap(activity, "Назад");
        assertNotNull(MainActivityTest.find(activity.getWindow().getDecorView(), "Последний поезд"));
    }

    @Test public void alternatePicksTheBestVostMatchAndDropsATie() throws Exception {
        assertEquals(4, Catalog.alternate(Catalog.release(9000).title).size());
        assertTrue(Catalog.alternate(Catalog.release(9001).title).isEmpty());
    }

    @Test public void vostReleaseHasOnlyVostEpisodesAndStudioOnlyForCloverSeasonTwo() throws Exception {
        Catalog.Release release = Catalog.release(-304);
        assertEquals("Ветряная мельница", release.title.name);
        assertEquals(3, release.episodes.size());
        assertTrue(release.episodes.get(0).libria.isEmpty());
        // The server's VOST playlist hands out http links, while the release must hold the https
        // form.
        assertEquals("https://api.animevost.org/stream/304/1/720.m3u8", release.episodes.get(0).vost.get(720));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A release with a studio source is opened and its studio tab loaded first, so the VOST
        // release opened next must not carry that tab over.
        activity.openRelease(Catalog.release(Catalog.CLOVER_SEASON_TWO).title);
        MainActivityTest.tap(activity, Catalog.STUDIO);
        until(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "Серия 3") != null);
        activity.openRelease(release.title);
        assertNull(MainActivityTest.find(activity.getWindow().getDecorView(), Catalog.STUDIO));
        assertNull(MainActivityTest.find(activity.getWindow().getDecorView(), Catalog.LIBRIA));
    }
}
