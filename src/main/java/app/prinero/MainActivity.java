/*
 * The start: builds the whole UI in code over the palette kept in SharedPreferences, a content
 * area with a GlassBar bottom bar whose tabs switch between the catalogue and the settings.
 */
package app.prinero;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Builds a streaming catalogue app entirely in code: a shell with a content frame and a GlassBar
 * of two tabs, a paged searchable catalogue, a release screen with per-source episode lists, and a
 * stage laid over the whole window for either a native TextureVideo or a StudioFrame. Network and
 * decoding work runs on the `work` pool, and results come back through the main-thread `ui`
 * Handler, where the shared `generation` counter drops answers that a newer request has made
 * stale. Every stage opener calls closePlayer first, so only one stage exists, and each stage's
 * tick Runnable stops once its stage is replaced.
 */
public class MainActivity extends Activity {
    /**
     * ready turns true when the current stream is prepared and false in closePlayer, and skip does
     * nothing until then; verticalGesture is cleared at the start of every touch on the stage.
     */
    boolean controlsLocked, ready, verticalGesture;
    FrameLayout stage;
    TextureVideo video;
    /**
     * Every worker result, timed hide and periodic tick is posted to this main-looper Handler, so
     * views are only touched on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    boolean fullscreen;
    LinearLayout controls;
    /**
     * Checks fullscreen again when it fires, so a hide that was posted before fullscreen was
     * turned off leaves the controls alone.
     */
    final Runnable hideFullscreenControls = () -> { if (fullscreen && controls != null) controls.setVisibility(View.GONE); };
    SeekPreview preview;
    /**
     * A new thread is started for each stream in playStream and quit in closePlayer.
     */
    HandlerThread previewThread;
    /**
     * Holds the latest periodic poller; an older one keeps no reference here and stops itself by
     * comparing the video or studio it captured.
     */
    Runnable tick;
    StudioFrame studio;
    SharedPreferences prefs;
    Palette palette;
    private FrameLayout root, content;
    private GlassBar bar;
    private TextView toast;
    private final Runnable hideToast = () -> { if (toast != null) toast.setVisibility(View.GONE); };
    /**
     * Kept across build, so rebuilding the shell for a theme change returns to the same tab.
     */
    private int tab;
    static final String[] TYPES = {"TV", "MOVIE", "OVA", "ONA", "SPECIAL", "WEB"};
    /**
     * Cached pool used for catalogue pages, posters, episode lists, studio lookups and duration
     * probes.
     */
    final ExecutorService work = Executors.newCachedThreadPool();
    /**
     * filter is the query-string fragment built by applyFilter, empty when no filter is set.
     */
    String query = "", filter = "";
    Set<String> chosenTypes = new LinkedHashSet<>();
    /**
     * The chosen year range as {from, to}, both 0 for none; applyFilter writes it and filterDialog
     * reads it back into the field.
     */
    final int[] range = new int[2];
    /**
     * Titles live on the activity rather than the view, so a rebuilt catalogue re-adds rows
     * without fetching again.
     */
    final List<Catalog.Title> titles = new ArrayList<>();
    /**
     * page is 1-based; generation is bumped by every load and every source request alike.
     */
    int page = 1, generation;
    /**
     * more comes from the last answer; loading keeps scrolling from asking for another page while
     * one is pending.
     */
    boolean more, loading;
    LinearLayout list;
    View catalogView, releaseView;
    TextView status, retry;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // All settings (palette, glass, enhance, strength, stretch) are kept in this one private
        // preferences file.
        prefs = getSharedPreferences("prinero", MODE_PRIVATE);
        build();
    }

    /** Builds the shell anew, so a theme or glass change shows at once. */
    void build() {
        // The palette is stored by name, with GRAPHITE as the default when none was saved.
        palette = Palette.read(prefs.getString("palette", Palette.GRAPHITE.name()));
        root = new FrameLayout(this);
        root.setBackgroundColor(palette.bg);
        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // dp(22) scales by screen density: at density 2.75 it gives round(60.5) = 61 pixels; glass
        // falls back to level 1.
        bar = new GlassBar(this, content, palette, dp(22), prefs.getInt("glass", 1), getResources().getDisplayMetrics().density);
        LinearLayout tabs = new LinearLayout(this);
        tabs.addView(button("Каталог", R.drawable.ic_catalog, v -> showTab(0)), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        tabs.addView(button("Настройки", R.drawable.ic_settings, v -> showTab(1)), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        bar.addView(tabs, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.BOTTOM);
        barParams.setMargins(dp(12), 0, dp(12), dp(12));
        root.addView(bar, barParams);
        toast = text("", 16, palette.ink);
        toast.setBackground(round(0xCC000000, dp(12)));
        toast.setPadding(dp(16), dp(8), dp(16), dp(8));
        toast.setVisibility(View.GONE);
        // The toast is created detached here; feedback attaches it to the current stage when it is
        // first needed.
        setContentView(root);
        // Restores whichever tab was showing before the rebuild, 0 on the first build.
        showTab(tab);
    }

    void showTab(int index) {
        tab = index;
        content.removeAllViews();
        // Clearing releaseView means Back from either tab goes straight to finish instead of
        // reinstating a release screen.
        releaseView = null;
        // The catalogue view is rebuilt on each visit but keeps its titles, while the settings
        // view is built fresh and never stored.
        if (index == 0) catalogView = catalog();
        content.addView(index == 0 ? catalogView : settings(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /** A scrolling column that refreshes the glass bar's backdrop as it moves. */
    ScrollView scroller(View inside) {
        ScrollView scroll = new ScrollView(this);
        // The bar's backdrop is refreshed on every scroll step so the glass tracks the content
        // beneath it.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> bar.updateBackdrop());
        scroll.addView(inside);
        return scroll;
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding lets the last row scroll above the bar, which takes 64dp plus a
        // 12dp margin.
        column.setPadding(dp(16), dp(16), dp(16), dp(96));
        return column;
    }

    View catalog() {
        LinearLayout column = column();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        EditText search = new EditText(this);
        search.setHint("Поиск");
        search.setSingleLine(true);
        search.setText(query);
        search.setTextColor(palette.ink);
        search.setHintTextColor(palette.muted);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The trimmed text becomes the query and the list restarts from page 1; returning true
        // consumes the editor action.
        search.setOnEditorActionListener((v, action, event) -> { query = v.getText().toString().trim(); load(true); return true; });
        top.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("Фильтр", R.drawable.ic_tune, v -> filterDialog()), new LinearLayout.LayoutParams(dp(72), WRAP_CONTENT));
        column.addView(top);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        status = text("", 16, palette.muted);
        status.setPadding(0, dp(16), 0, dp(16));
        column.addView(status);
        // Resets only when nothing has loaded; otherwise it asks again for the failed page, since
        // page was already advanced before that request.
        retry = button("Повторить", R.drawable.ic_down, v -> load(titles.isEmpty()));
        retry.setVisibility(View.GONE);
        column.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView scroll = scroller(column);
        // The next page loads once the end of the list comes into view.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            bar.updateBackdrop();
            // canScrollVertically(1) is false once the bottom is reached; the more and loading
            // checks make this ask for each page once, with page advanced before the request.
            if (!scroll.canScrollVertically(1) && more && !loading) { page++; load(false); }
        });
        if (titles.isEmpty()) load(true); else for (Catalog.Title title : titles) list.addView(row(title));
        return scroll;
    }

    /** Loads a page off the UI thread; an answer for an older query or filter is dropped. */
    void load(boolean reset) {
        // A reset starts over at page 1 and empties both the stored titles and their rows before
        // the new answer arrives.
        if (reset) { page = 1; more = false; titles.clear(); list.removeAllViews(); }
        // The request's generation, page, query and filter are copied into locals so the worker
        // uses them even if the fields change while it runs.
        int asked = ++generation, number = page;
        String words = query, filtered = filter;
        loading = true;
        status.setText("Загрузка…");
        status.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        work.execute(() -> {
            try {
                Catalog.Page result = Catalog.browse(words, number, filtered);
                ui.post(() -> {
                    // Drops a stale answer: if load 4 is pending when a new search starts load 5,
                    // answer 4 sees generation 5 and returns without touching the list.
                    if (asked != generation) return;
                    loading = false;
                    more = result.more;
                    // New titles are appended after those of earlier pages, both in the stored
                    // list and as rows.
                    titles.addAll(result.titles);
                    for (Catalog.Title title : result.titles) list.addView(row(title));
                    // The "nothing found" text shows only when no titles are stored at all, not
                    // when a later page is empty.
                    status.setText(titles.isEmpty() ? "Ничего не найдено" : "");
                    status.setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (asked != generation) return;
                    loading = false;
                    status.setText("Не удалось загрузить: " + e.getMessage());
                    // Any failure, whether from the network or parsing, shows its message with the
                    // retry button under the list.
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    View row(Catalog.Title title) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(8), 0, dp(8));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(palette.panel);
        row.addView(poster, new LinearLayout.LayoutParams(dp(60), dp(84)));
        poster(poster, title);
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(12), 0, 0, 0);
        names.addView(text(title.name, 17, palette.ink));
        names.addView(text(title.meta(), 13, palette.muted));
        row.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.setOnClickListener(v -> openRelease(title));
        return row;
    }

    /** Loads the title's poster off the UI thread; without one the view keeps its panel colour. */
    void poster(ImageView view, Catalog.Title title) {
        // An empty poster address starts no request, so the view keeps its background colour.
        if (!title.poster.isEmpty()) work.execute(() -> {
            try (InputStream in = Catalog.open(title.poster).getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // The decoded bitmap is set on the UI thread; this view may already have left the
                // screen by then.
                ui.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception ignored) {
                // The view keeps its plain panel colour.
            }
        });
    }

    /** The release screen: its header, a chip a source, and the chosen source's episodes. */
    void openRelease(Catalog.Title title) {
        LinearLayout column = column();
        column.addView(button("Назад", R.drawable.ic_back, v -> back()), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ImageView poster = new ImageView(this);
        poster.setBackgroundColor(palette.panel);
        column.addView(poster, new LinearLayout.LayoutParams(dp(120), dp(170)));
        poster(poster, title);
        column.addView(text(title.name, 22, palette.ink));
        // The alternative and English names are shown only when present.
        for (String name : new String[]{title.alt, title.english}) if (!name.isEmpty()) column.addView(text(name, 15, palette.muted));
        column.addView(text(title.meta(), 14, palette.muted));
        column.addView(text(title.description, 15, palette.ink));
        LinearLayout sources = new LinearLayout(this), episodes = new LinearLayout(this);
        episodes.setOrientation(LinearLayout.VERTICAL);
        column.addView(sources);
        column.addView(episodes);
        // The release screen replaces the catalogue inside content while catalogView stays stored,
        // so back can put the catalogue back as it was.
        releaseView = scroller(column);
        content.removeAllViews();
        content.addView(releaseView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Picks the sources: the CLOVER_SEASON_TWO title gets VOST and STUDIO, a negative id gets
        // VOST alone, any other id gets LIBRIA then VOST.
        String[] names = title.id == Catalog.CLOVER_SEASON_TWO ? new String[]{Catalog.VOST, Catalog.STUDIO}
                : title.id < 0 ? new String[]{Catalog.VOST} : new String[]{Catalog.LIBRIA, Catalog.VOST};
        // A one-element array lets both lambdas share the chosen index; after a click, style asks
        // the predicate again and marks the new chip.
        int[] chosen = {0};
        sources.addView(choices(names, i -> { chosen[0] = i; source(title, names[i], episodes); }, i -> chosen[0] == i));
        // The first source's episodes load straight away, matching the chip marked by chosen[0] =
        // 0.
        source(title, names[0], episodes);
    }

    /** Lists one source's episodes, loaded off the UI thread, with a retry on failure. */
    void source(Catalog.Title title, String source, LinearLayout episodes) {
        // Uses the same counter as load, so any newer request, catalogue page or episode list,
        // makes this answer stale.
        int asked = ++generation;
        episodes.removeAllViews();
        episodes.addView(text("Загрузка…", 15, palette.muted));
        work.execute(() -> {
            try {
                List<String> labels = new ArrayList<>();
                List<Runnable> plays = new ArrayList<>();
                if (source.equals(Catalog.STUDIO)) {
                    List<Integer> ids = new ArrayList<>();
                    for (Map.Entry<String, Integer> episode : Catalog.studioEpisodes().entrySet()) {
                        labels.add("Серия " + episode.getKey());
                        // The index is taken before the add, so entries get 0, 1, 2 in map order,
                        // and each play gets the whole id list to reach the next episode.
                        int index = ids.size();
                        ids.add(episode.getValue());
                        plays.add(() -> openStudio(ids, index));
                    }
                } else {
                    Catalog.Release release = Catalog.release(title.id);
                    if (source.equals(Catalog.VOST) && title.id > 0) {
                        // For VOST with a positive id, links found under the release title are
                        // merged into each episode's vost map by episode number, changing the
                        // fetched release in place.
                        Map<String, LinkedHashMap<Integer, String>> links = Catalog.alternate(release.title);
                        for (Catalog.Episode episode : release.episodes) if (links.containsKey(episode.number)) episode.vost.putAll(links.get(episode.number));
                    }
                    List<Catalog.Episode> list = new ArrayList<>();
                    // Episodes with no links for the chosen source are left out, so positions in
                    // this list, which the player steps through, count only playable episodes.
                    for (Catalog.Episode episode : release.episodes) if (!(source.equals(Catalog.VOST) ? episode.vost : episode.libria).isEmpty()) list.add(episode);
                    for (int i = 0; i < list.size(); i++) {
                        Catalog.Episode episode = list.get(i);
                        Map<Integer, String> qualities = source.equals(Catalog.VOST) ? episode.vost : episode.libria;
                        // The label lists the qualities without brackets: episode 3 with no name
                        // and keys 720 and 1080 gives "Серия 3  720, 1080p".
                        labels.add("Серия " + episode.number + (episode.name.isEmpty() ? "" : ". " + episode.name) + "  " + qualities.keySet().toString().replaceAll("[\\[\\]]", "") + "p");
                        int index = i;
                        plays.add(() -> openPlayer(list, index, source.equals(Catalog.VOST)));
                    }
                }
                ui.post(() -> {
                    if (asked != generation) return;
                    // The loading text is removed only once the answer is known to be current.
                    episodes.removeAllViews();
                    if (labels.isEmpty()) episodes.addView(text("Серий нет", 15, palette.muted));
                    for (int i = 0; i < labels.size(); i++) {
                        TextView row = text(labels.get(i), 16, palette.ink);
                        row.setPadding(0, dp(10), 0, dp(10));
                        Runnable play = plays.get(i);
                        row.setOnClickListener(v -> play.run());
                        episodes.addView(row);
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (asked != generation) return;
                    episodes.removeAllViews();
                    episodes.addView(text("Не удалось загрузить: " + e.getMessage(), 15, palette.muted));
                    // The retry runs source again with the same arguments, taking a new
                    // generation.
                    episodes.addView(button("Повторить", R.drawable.ic_down, v -> source(title, source, episodes)));
                });
            }
        });
    }

    /** The native player on the stage, for one episode of a list, at the highest quality. */
    void openPlayer(List<Catalog.Episode> episodes, int index, boolean vost) {
        Catalog.Episode episode = episodes.get(index);
        Map<Integer, String> qualities = vost ? episode.vost : episode.libria;
        // Plays the first link in the map's iteration order; next opens the following episode of
        // the list, or does nothing after the last.
        playStream(qualities.values().iterator().next(), 0, episodes, index, vost, () -> { if (index + 1 < episodes.size()) openPlayer(episodes, index + 1, vost); });
    }

    /** Plays url natively from start; next runs at the stream's end (and from "След." in a list). */
    void playStream(String url, int start, List<Catalog.Episode> episodes, int index, boolean vost, Runnable next) {
        // Any earlier stage, video, preview thread or studio frame is released before the new
        // stage is built.
        closePlayer();
        Catalog.Episode episode = episodes == null ? null : episodes.get(index);
        // Without an episode list the qualities map is empty, so the quality button stays hidden.
        Map<Integer, String> qualities = episode == null ? Map.of() : vost ? episode.vost : episode.libria;
        // These settings are read once here, so a change in settings takes effect from the next
        // stream.
        boolean enhance = prefs.getBoolean("enhance", false), stretch = prefs.getBoolean("stretch", false);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        VideoViewport viewport = new VideoViewport(this);
        video = new TextureVideo(this, !enhance);
        video.configure(enhance, prefs.getInt("strength", 1));
        viewport.addView(video);
        stage.addView(viewport, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The viewport is reconfigured whenever the video reports a new size, using its aspect and
        // the stretch setting.
        video.setSizeChanged(() -> viewport.configure(0, stretch, video.aspect()));
        // The black mask covers the picture until the tick sees the first frame arrive.
        TextView mask = text("Загрузка…", 18, Color.WHITE);
        mask.setGravity(Gravity.CENTER);
        mask.setBackgroundColor(Color.BLACK);
        stage.addView(mask, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView badge = text("Anime4K", 12, palette.accent);
        badge.setVisibility(View.GONE);
        stage.addView(badge, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END));

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0x66000000);
        controls.setPadding(dp(8), dp(8), dp(8), dp(8));
        LinearLayout top = new LinearLayout(this);
        top.addView(button("Назад", R.drawable.ic_back, v -> closePlayer()));
        top.addView(text(episode == null ? "" : "Серия " + episode.number, 16, Color.WHITE), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only reachable when tick makes it visible, which needs a non-null episode, so episode is
        // set when this runs.
        TextView skipOpening = button("Пропустить опенинг", R.drawable.ic_forward, v -> video.seekTo(episode.openingEndMs));
        skipOpening.setVisibility(View.GONE);
        top.addView(skipOpening);
        controls.addView(top);
        TextView clock = text("0:00 / 0:00", 13, Color.WHITE);
        controls.addView(clock);
        SeekBar seek = new SeekBar(this);
        controls.addView(seek);
        LinearLayout buttons = new LinearLayout(this);
        // Previous appears only inside a list and past its first episode; next appears only before
        // the last.
        if (episodes != null && index > 0) buttons.addView(button("Пред.", R.drawable.ic_previous, v -> openPlayer(episodes, index - 1, vost)));
        buttons.addView(button("−10 с", R.drawable.ic_rewind, v -> skip(-10000)));
        TextView play = button("Пауза", R.drawable.ic_pause, v -> {
            if (video.isPlaying()) video.pause(); else video.start();
        });
        buttons.addView(play);
        buttons.addView(button("+10 с", R.drawable.ic_forward, v -> skip(10000)));
        if (episodes != null && index + 1 < episodes.size()) buttons.addView(button("След.", R.drawable.ic_next, v -> next.run()));
        if (qualities.size() > 1) buttons.addView(button("Качество", R.drawable.ic_gear, v -> {
            Dialog dialog = new Dialog(this);
            List<Integer> heights = new ArrayList<>(qualities.keySet());
            String[] labels = new String[heights.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = heights.get(i) + "p";
            // A pick restarts this stream's episode at the chosen height from the current position
            // with the same next; the predicate marks the chip whose link equals the playing url.
            dialog.setContentView(choices(labels, i -> { dialog.dismiss(); playStream(qualities.get(heights.get(i)), video.getCurrentPosition(), episodes, index, vost, next); }, i -> qualities.get(heights.get(i)).equals(url)));
            dialog.show();
        }));
        TextView screen = button("Экран", R.drawable.ic_fullscreen, null);
        screen.setOnClickListener(v -> {
            // Fullscreen hides the system bars and schedules the controls to hide after 3 seconds;
            // leaving it shows the bars and cancels that hide.
            fullscreen = !fullscreen;
            screen.setCompoundDrawablesRelativeWithIntrinsicBounds(0, fullscreen ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen, 0, 0);
            if (fullscreen) getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            else getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
            ui.removeCallbacks(hideFullscreenControls);
            if (fullscreen) ui.postDelayed(hideFullscreenControls, 3000);
        });
        buttons.addView(screen);
        TextView lock = button("Замок", R.drawable.ic_lock_open, null);
        // The row is wrapped before the lock listener is set because the listener compares the
        // controls' children against it.
        HorizontalScrollView row = sideways(buttons);
        lock.setOnClickListener(v -> {
            controlsLocked = !controlsLocked;
            lock.setCompoundDrawablesRelativeWithIntrinsicBounds(0, controlsLocked ? R.drawable.ic_lock_closed : R.drawable.ic_lock_open, 0, 0);
            // Locking hides every controls child except the button row, then every button except
            // the lock itself; INVISIBLE keeps their space so the lock stays in place.
            for (int i = 0; i < controls.getChildCount(); i++) controls.getChildAt(i).setVisibility(controlsLocked && controls.getChildAt(i) != row ? View.INVISIBLE : View.VISIBLE);
            for (int i = 0; i < buttons.getChildCount(); i++) buttons.getChildAt(i).setVisibility(controlsLocked && buttons.getChildAt(i) != lock ? View.INVISIBLE : View.VISIBLE);
        });
        buttons.addView(lock);
        controls.addView(row);
        stage.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        FrameLayout card = new FrameLayout(this);
        TextureView frame = new TextureView(this);
        TextView frameMask = text("", 12, Color.WHITE), frameClock = text("", 12, Color.WHITE);
        card.addView(frame, new FrameLayout.LayoutParams(dp(160), dp(90)));
        card.addView(frameMask);
        card.addView(frameClock, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM));
        card.setVisibility(View.GONE);
        stage.addView(card, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM));
        previewThread = new HandlerThread("preview");
        previewThread.start();
        // The preview gets the same url and its own thread's looper, so frame lookups happen away
        // from the UI thread.
        preview = new SeekPreview(this, url, card, frame, frameMask, frameClock, previewThread.getLooper());
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Places the preview card over the thumb: width 1000, value 30000 of max 60000
                // gives 500 minus dp(80), half the card's 160dp width, floored at 0.
                if (user) preview.show(value, time(value), Math.max(0, bar.getWidth() * value / (float) Math.max(1, bar.getMax()) - dp(80)));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                card.setVisibility(View.GONE);
                // The video seeks only when the thumb is released, not on every move.
                video.seekTo(bar.getProgress());
            }
        });

        GestureDetector gestures = new GestureDetector(this, new StageGestures(this, stage, getSystemService(AudioManager.class)));
        stage.setOnTouchListener((v, event) -> {
            // The flag is reset at each new touch; the detector sees every event and its return
            // value decides whether the touch is consumed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) verticalGesture = false;
            return gestures.onTouchEvent(event);
        });
        stage.setOnClickListener(v -> {
            // A click toggles the controls and, in fullscreen, starts a new 3-second hide whenever
            // they become visible.
            controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ui.removeCallbacks(hideFullscreenControls);
            if (fullscreen && controls.getVisibility() == View.VISIBLE) ui.postDelayed(hideFullscreenControls, 3000);
        });
        video.setOnPreparedListener(player -> {
            ready = true;
            // A start position, such as one carried over from a quality change or a studio frame,
            // is applied before playback starts.
            if (start > 0) video.seekTo(start);
            video.start();
        });
        // Reaching the end runs the same next the "След." button uses.
        video.setOnCompletionListener(player -> next.run());
        video.setOnErrorListener((player, what, extra) -> {
            mask.setText("Не удалось воспроизвести");
            mask.setVisibility(View.VISIBLE);
            // A retry button restarts the same stream at the position reached; returning true
            // marks the error as handled.
            stage.addView(button("Повторить", R.drawable.ic_play, v -> playStream(url, video.getCurrentPosition(), episodes, index, vost, next)), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
            return true;
        });
        showStage();
        video.setVideoURI(Uri.parse(url));
        // The tick captures this video, so after another stream replaces it the old tick ends its
        // chain.
        TextureVideo playing = video;
        tick = new Runnable() {
            @Override public void run() {
                if (video != playing) return;
                // The mask goes once a frame has been consumed and is not shown again by the tick.
                if (video.consumeFrame()) mask.setVisibility(View.GONE);
                int position = video.getCurrentPosition(), duration = video.getDuration();
                clock.setText(time(position) + " / " + time(duration));
                // A duration of 0 before preparation would give a zero max, so the max is at least
                // 1.
                seek.setMax(Math.max(1, duration));
                // While the thumb is held the tick leaves its progress alone, so it does not jump
                // back under the finger.
                if (!seek.isPressed()) seek.setProgress(position);
                play.setText(video.isPlaying() ? "Пауза" : "Играть");
                play.setCompoundDrawablesRelativeWithIntrinsicBounds(0, video.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0);
                // The skip button shows only inside the opening window: with start 60000 and end
                // 150000 it shows for positions 60000 up to 149999; a negative start means no
                // opening.
                boolean opening = episode != null && episode.openingStartMs >= 0 && position >= episode.openingStartMs && position < episode.openingEndMs;
                skipOpening.setVisibility(opening ? View.VISIBLE : View.GONE);
                badge.setVisibility(video.processed() ? View.VISIBLE : View.GONE);
                // Repeats every 250ms until the video is replaced or closed.
                ui.postDelayed(this, 250);
            }
        };
        ui.post(tick);
    }

    /** Lays the stage over the whole window; the shell's bar stays hidden until the stage closes. */
    void showStage() {
        // The stage is added last, so it sits over the content and the bar.
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        bar.setVisibility(View.GONE);
    }

    /** Lets a row that is wider than the screen scroll sideways. */
    HorizontalScrollView sideways(View row) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        return scroll;
    }

    static String time(int ms) {
        // Negative input counts as 0; 75500ms gives 75 seconds and "1:15".
        int seconds = Math.max(0, ms) / 1000;
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    void closePlayer() {
        // Nothing to close when no stage is showing.
        if (stage == null) return;
        // A studio-frame stage has no video, so its preview and thread were never created.
        if (video != null) {
            video.stopPlayback();
            preview.close();
            previewThread.quitSafely();
        }
        if (studio != null) studio.destroy();
        studio = null;
        root.removeView(stage);
        bar.setVisibility(View.VISIBLE);
        // The system bars are shown again only if fullscreen hid them.
        if (fullscreen) getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        fullscreen = false;
        stage = null;
        video = null;
        ready = false;
        // Both flags start clear for the next stage, so a new player never opens locked.
        controlsLocked = false;
    }

    @Override protected void onPause() {
        super.onPause();
        // Playback pauses when the activity leaves the foreground and is not resumed
        // automatically.
        if (video != null) video.pause();
    }

    /**
     * The studio's player for one episode: a direct stream plays natively; a player page plays in
     * a StudioFrame until one of its streams matches its duration, and the native player takes
     * over there at the frame's position. Either way the episode's end opens the next one.
     */
    void openStudio(List<Integer> ids, int index) {
        work.execute(() -> {
            try {
                // The studio lookup runs on a worker; the stage is built only on the UI thread.
                String source = Catalog.studioPlayer(ids.get(index));
                Runnable next = () -> { if (index + 1 < ids.size()) openStudio(ids, index + 1); };
                ui.post(() -> {
                    // An empty answer means no player; a source that StreamCandidate accepts plays
                    // natively with no episode list; anything else opens in a StudioFrame.
                    if (source.isEmpty()) Toast.makeText(this, "У студии нет плеера для этой серии", Toast.LENGTH_LONG).show();
                    else if (StreamCandidate.accepts(source)) playStream(source, 0, null, 0, false, next);
                    else frame(source, next);
                });
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "Не удалось загрузить: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    void frame(String source, Runnable next) {
        // As in playStream, any previous stage is closed first.
        closePlayer();
        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        StudioFrame frame = new StudioFrame(this, source, 0);
        studio = frame;
        stage.addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        stage.addView(button("Назад", R.drawable.ic_back, v -> closePlayer()), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        showStage();
        tick = new Runnable() {
            @Override public void run() {
                // Ends the chain once closePlayer or a new frame has replaced this one.
                if (studio != frame) return;
                frame.poll(() -> {
                    // The finish check runs inside poll's callback and again confirms the frame is
                    // current before moving to the next episode.
                    if (frame.finished && studio == frame) next.run();
                });
                String candidate = frame.nextCandidate();
                // Each candidate stream is probed on a worker, since probing prepares a player and
                // blocks.
                if (candidate != null) work.execute(() -> {
                    int duration = probe(candidate);
                    ui.post(() -> {
                        // A candidate is used only if this frame is still current and its duration
                        // matches the frame's; playStream then closes this frame, which ends this
                        // tick.
                        if (studio != frame || !StreamCandidate.matches(frame.duration, duration)) return;
                        frame.pausePlayback();
                        playStream(candidate, frame.position, null, 0, false, next);
                    });
                });
                // Polls every 500ms.
                ui.postDelayed(this, 500);
            }
        };
        ui.post(tick);
    }

    /** A stream's duration from a muted player, or 0 when it can't be read. */
    int probe(String url) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setVolume(0, 0);
            player.setDataSource(this, Uri.parse(url));
            // prepare blocks until the stream header is read, so this must run off the UI thread.
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            // Any failure gives 0, which the duration match then decides on.
            return 0;
        } finally {
            // The player is released on every path, including after a successful read.
            player.release();
        }
    }

    /** Back closes the release and shows the catalogue as it was. */
    void back() {
        // Back closes the stage first, then the release screen, and finishes the activity only
        // from the catalogue or settings.
        if (stage != null) { closePlayer(); return; }
        if (releaseView == null) { finish(); return; }
        releaseView = null;
        content.removeAllViews();
        content.addView(catalogView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @Override public void onBackPressed() {
        back();
    }

    void filterDialog() {
        Dialog dialog = new Dialog(this);
        LinearLayout column = column();
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        column.setBackgroundColor(palette.panel);
        column.addView(text("Тип", 16, palette.muted));
        // The dialog edits a copy, so dismissing it without applying leaves chosenTypes unchanged.
        Set<String> types = new LinkedHashSet<>(chosenTypes);
        column.addView(choices(TYPES, i -> { if (!types.remove(TYPES[i])) types.add(TYPES[i]); }, i -> types.contains(TYPES[i])));
        column.addView(text("Годы", 16, palette.muted));
        EditText years = new EditText(this);
        years.setHint("2019 или 2015-2020");
        years.setTextColor(palette.ink);
        // Shows the stored range: {2015, 2020} gives "2015-2020", {2019, 2019} gives "2019", and 0
        // gives an empty field.
        years.setText(range[0] > 0 ? range[0] == range[1] ? "" + range[0] : range[0] + "-" + range[1] : "");
        column.addView(years);
        // On apply the consumer stores the filter and adopts the edited type set, then the
        // catalogue reloads from page 1.
        Runnable apply = new FilterApply(this, years, value -> { filter = value; chosenTypes = types; }, types, range, dialog, () -> load(true));
        column.addView(button("Применить", R.drawable.ic_tune, v -> apply.run()));
        dialog.setContentView(column);
        dialog.show();
    }

    View settings() {
        LinearLayout column = column();
        column.addView(text("Настройки", 24, palette.ink));
        Palette[] palettes = Palette.values();
        String[] labels = new String[palettes.length];
        for (int i = 0; i < palettes.length; i++) labels[i] = palettes[i].label;
        column.addView(text("Тема", 16, palette.muted));
        // Theme and glass rebuild the whole shell so the change shows at once.
        column.addView(choices(labels, i -> { prefs.edit().putString("palette", palettes[i].name()).apply(); build(); }, i -> palettes[i] == palette));
        column.addView(text("Стекло", 16, palette.muted));
        column.addView(choices(new String[]{"0", "1", "2"}, i -> { prefs.edit().putInt("glass", i).apply(); build(); }, i -> prefs.getInt("glass", 1) == i));
        column.addView(text("Anime4K", 16, palette.muted));
        // The player options are only saved; the predicates read them back so the chips show the
        // saved state.
        column.addView(choices(new String[]{"Выкл", "Вкл"}, i -> prefs.edit().putBoolean("enhance", i == 1).apply(), i -> prefs.getBoolean("enhance", false) == (i == 1)));
        column.addView(text("Сила", 16, palette.muted));
        column.addView(choices(new String[]{"0", "1", "2"}, i -> prefs.edit().putInt("strength", i).apply(), i -> prefs.getInt("strength", 1) == i));
        column.addView(text("Растянуть", 16, palette.muted));
        column.addView(choices(new String[]{"Выкл", "Вкл"}, i -> prefs.edit().putBoolean("stretch", i == 1).apply(), i -> prefs.getBoolean("stretch", false) == (i == 1)));
        return scroller(column);
    }

    /** A row of choice chips, scrolling sideways; a click picks its index and restyles every chip. */
    HorizontalScrollView choices(String[] labels, IntConsumer pick, IntPredicate selected) {
        LinearLayout row = new LinearLayout(this);
        TextView[] options = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            options[i] = text(labels[i], 15, palette.ink);
            options[i].setPadding(dp(12), dp(8), dp(12), dp(8));
            // Each chip gets its own ChoiceClick sharing one options array, so any click restyles
            // the whole row.
            Runnable click = new ChoiceClick(this, pick, i, options, selected);
            options[i].setOnClickListener(v -> click.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMargins(0, dp(4), dp(8), dp(8));
            row.addView(options[i], params);
        }
        // Styles the chips once so the current choice shows before any click.
        style(options, selected);
        return sideways(row);
    }

    void choose(IntConsumer pick, int index, TextView[] options, IntPredicate selected) {
        // pick runs before style, so the predicate sees the state the pick just set.
        pick.accept(index);
        style(options, selected);
    }

    private void style(TextView[] options, IntPredicate selected) {
        for (int i = 0; i < options.length; i++) {
            boolean on = selected.test(i);
            options[i].setSelected(on);
            // A selected chip shows background-coloured text on the accent colour; the others show
            // ink on the panel colour.
            options[i].setTextColor(on ? palette.bg : palette.ink);
            options[i].setBackground(round(on ? palette.accent : palette.panel, dp(16)));
        }
    }

    /**
     * The filter dialog's apply: years are "2019" or "2015-2020" (or empty for any); a bad entry
     * marks the field and keeps the dialog open, otherwise the encoded filter goes on.
     */
    void applyFilter(EditText years, Consumer<String> filter, Set<String> types, int[] range, Dialog dialog, Runnable reload) {
        // Leading and trailing spaces are allowed and the whole entry is optional, so an empty
        // field matches with no year.
        Matcher entry = Pattern.compile("\\s*(?:(\\d{4})(?:\\s*-\\s*(\\d{4}))?)?\\s*").matcher(years.getText());
        int from = 0, to = 0;
        // "2015-2020" gives 2015 and 2020, "2019" gives 2019 for both, and an empty entry leaves
        // both at 0.
        if (entry.matches() && entry.group(1) != null) {
            from = Integer.parseInt(entry.group(1));
            to = entry.group(2) == null ? from : Integer.parseInt(entry.group(2));
        }
        // Text that does not match, or a reversed range such as "2020-2015", marks the field and
        // keeps the dialog open without changing the filter.
        if (!entry.matches() || from > to) {
            years.setError("Год или промежуток, например 2015-2020");
            return;
        }
        // The shared range array changes only after the entry is accepted.
        range[0] = from;
        range[1] = to;
        StringBuilder value = new StringBuilder();
        // Types are added in TYPES order, not click order: TV and OVA give
        // "&f%5Btypes%5D%5B%5D=TV&f%5Btypes%5D%5B%5D=OVA", with percent-encoded brackets.
        for (String type : TYPES) if (types.contains(type)) value.append("&f%5Btypes%5D%5B%5D=").append(type);
        if (from > 0) value.append("&f%5Byears%5D%5Bfrom_year%5D=").append(from).append("&f%5Byears%5D%5Bto_year%5D=").append(to);
        // The filter is stored before reload runs, so the new page request already carries it.
        filter.accept(value.toString());
        dialog.dismiss();
        reload.run();
    }

    /** Moves the playback by deltaMs, kept inside the episode. */
    void skip(int deltaMs) {
        if (video == null || !ready) return;
        // The target is clamped to the episode: at 5000ms a skip of -10000 goes to 0.
        video.seekTo(Math.max(0, Math.min(video.getDuration(), video.getCurrentPosition() + deltaMs)));
    }

    /** A short text over the stage, gone after a moment. */
    void feedback(String text) {
        if (stage == null) return;
        // The single toast view moves to the current stage, leaving whichever parent held it
        // before.
        if (toast.getParent() != stage) {
            if (toast.getParent() != null) ((FrameLayout) toast.getParent()).removeView(toast);
            stage.addView(toast, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        }
        toast.setText(text);
        toast.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideToast);
        // Each call cancels the pending hide and starts a new one, so quick repeats keep the text
        // up 900ms after the last.
        ui.postDelayed(hideToast, 900);
    }

    int dp(int value) {
        // Converts dp to pixels by density, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /** A button with its icon and its word. */
    TextView button(String word, int icon, View.OnClickListener click) {
        TextView view = text(word, 14, palette.ink);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), 0, dp(6), 0);
        // A null listener is allowed; callers set it later when the listener needs the button
        // itself.
        view.setOnClickListener(click);
        return view;
    }

    static GradientDrawable round(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }
}
