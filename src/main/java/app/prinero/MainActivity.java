/*
 * The start: builds the whole UI in code over the palette kept in SharedPreferences, a content
 * area with a GlassBar bottom bar whose tabs switch between the catalogue and the settings.
 */
package app.prinero;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

public class MainActivity extends Activity {
    boolean controlsLocked, ready, verticalGesture;
    FrameLayout stage;
    TextureVideo video;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable hideFullscreenControls = () -> { };
    SharedPreferences prefs;
    Palette palette;
    private FrameLayout root, content;
    private GlassBar bar;
    private TextView toast;
    private final Runnable hideToast = () -> { if (toast != null) toast.setVisibility(View.GONE); };
    private int tab;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("prinero", MODE_PRIVATE);
        build();
    }

    /** Builds the shell anew, so a theme or glass change shows at once. */
    void build() {
        palette = Palette.read(prefs.getString("palette", Palette.GRAPHITE.name()));
        root = new FrameLayout(this);
        root.setBackgroundColor(palette.bg);
        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        bar = new GlassBar(this, content, palette, dp(22), prefs.getInt("glass", 1), getResources().getDisplayMetrics().density);
        LinearLayout tabs = new LinearLayout(this);
        tabs.addView(button("Каталог", R.drawable.ic_catalog, v -> showTab(0)), new LinearLayout.LayoutParams(0, -1, 1));
        tabs.addView(button("Настройки", R.drawable.ic_settings, v -> showTab(1)), new LinearLayout.LayoutParams(0, -1, 1));
        bar.addView(tabs, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-1, dp(64), Gravity.BOTTOM);
        barParams.setMargins(dp(12), 0, dp(12), dp(12));
        root.addView(bar, barParams);
        toast = text("", 16, palette.ink);
        toast.setBackground(round(0xCC000000, dp(12)));
        toast.setPadding(dp(16), dp(8), dp(16), dp(8));
        toast.setVisibility(View.GONE);
        setContentView(root);
        showTab(tab);
    }

    void showTab(int index) {
        tab = index;
        content.removeAllViews();
        content.addView(index == 0 ? catalog() : settings(), new FrameLayout.LayoutParams(-1, -1));
    }

    /** A scrolling column that refreshes the glass bar's backdrop as it moves. */
    ScrollView scroller(View inside) {
        ScrollView scroll = new ScrollView(this);
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> bar.updateBackdrop());
        scroll.addView(inside);
        return scroll;
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(96));
        return column;
    }

    View catalog() {
        LinearLayout column = column();
        column.addView(text("Каталог", 24, palette.ink));
        return scroller(column);
    }

    View settings() {
        LinearLayout column = column();
        column.addView(text("Настройки", 24, palette.ink));
        Palette[] palettes = Palette.values();
        String[] labels = new String[palettes.length];
        for (int i = 0; i < palettes.length; i++) labels[i] = palettes[i].label;
        column.addView(text("Тема", 16, palette.muted));
        column.addView(choices(labels, i -> { prefs.edit().putString("palette", palettes[i].name()).apply(); build(); }, i -> palettes[i] == palette));
        column.addView(text("Стекло", 16, palette.muted));
        column.addView(choices(new String[]{"0", "1", "2"}, i -> { prefs.edit().putInt("glass", i).apply(); build(); }, i -> prefs.getInt("glass", 1) == i));
        column.addView(text("Anime4K", 16, palette.muted));
        column.addView(choices(new String[]{"Выкл", "Вкл"}, i -> prefs.edit().putBoolean("enhance", i == 1).apply(), i -> prefs.getBoolean("enhance", false) == (i == 1)));
        column.addView(text("Сила", 16, palette.muted));
        column.addView(choices(new String[]{"0", "1", "2"}, i -> prefs.edit().putInt("strength", i).apply(), i -> prefs.getInt("strength", 1) == i));
        column.addView(text("Растянуть", 16, palette.muted));
        column.addView(choices(new String[]{"Выкл", "Вкл"}, i -> prefs.edit().putBoolean("stretch", i == 1).apply(), i -> prefs.getBoolean("stretch", false) == (i == 1)));
        return scroller(column);
    }

    /** A row of choice chips; a click picks its index and restyles every chip. */
    LinearLayout choices(String[] labels, IntConsumer pick, IntPredicate selected) {
        LinearLayout row = new LinearLayout(this);
        TextView[] options = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            options[i] = text(labels[i], 15, palette.ink);
            options[i].setPadding(dp(12), dp(8), dp(12), dp(8));
            Runnable click = new MainActivity$$ExternalSyntheticLambda22(this, pick, i, options, selected);
            options[i].setOnClickListener(v -> click.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, dp(4), dp(8), dp(8));
            row.addView(options[i], params);
        }
        style(options, selected);
        return row;
    }

    void _lambda$16$app_prinero_MainActivity(IntConsumer pick, int index, TextView[] options, IntPredicate selected) {
        pick.accept(index);
        style(options, selected);
    }

    private void style(TextView[] options, IntPredicate selected) {
        for (int i = 0; i < options.length; i++) {
            boolean on = selected.test(i);
            options[i].setSelected(on);
            options[i].setTextColor(on ? palette.bg : palette.ink);
            options[i].setBackground(round(on ? palette.accent : palette.panel, dp(16)));
        }
    }

    void _lambda$29$app_prinero_MainActivity(EditText years, Consumer filter, Set types, int[] range, Dialog dialog, Runnable reload) {
    }

    void skip(int deltaMs) {
    }

    /** A short text over the stage, gone after a moment. */
    void feedback(String text) {
        if (stage == null) return;
        if (toast.getParent() != stage) {
            if (toast.getParent() != null) ((FrameLayout) toast.getParent()).removeView(toast);
            stage.addView(toast, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        toast.setText(text);
        toast.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideToast);
        ui.postDelayed(hideToast, 900);
    }

    int dp(int value) {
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
