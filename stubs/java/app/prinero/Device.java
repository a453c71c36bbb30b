/*
 * Stand-in for the Android device: runs the real MainActivity under Robolectric and reads
 * commands from standard input, one a line, playing only the host's part (taps, typing, back,
 * scrolling, time passing) and printing what the window shows. Started by stubs/device.
 */
package app.prinero;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;

    @Test public void session() throws Exception {
        CatalogServer.start();
        MediaEngine.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim(), word = command.split(" ", 2)[0], rest = command.substring(word.length()).trim();
            try {
                switch (word) {
                    case "tap": { View view = find(rest); if (view == null) System.out.println("! no view shows " + rest); else click(view); break; }
                    case "type": type(rest); break;
                    case "back": activity.onBackPressed(); break;
                    case "scroll": { ScrollView scroll = first(ScrollView.class); if (scroll != null) scroll.scrollBy(0, scroll.getHeight()); break; }
                    case "wait": pass(Integer.parseInt(rest)); break;
                    case "screen": screen(); break;
                    case "shot": shot(rest); break;
                    case "quit": return;
                    case "": break;
                    default: System.out.println("! unknown command " + word);
                }
                pass(50);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    /** Lets real time pass for the app's threads, and the same on the main looper. */
    private void pass(int ms) throws InterruptedException {
        // Time moves in whole 20 ms steps, so pass(50) sleeps and idles three times, 60 ms in all;
        // a device's clock does not move in such steps.
        for (int done = 0; done < ms; done += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (View root : roots()) MediaEngine.frame(root);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest showing dialog, or else the activity window, is looked at, whereas a
        // device can show several windows at once.
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        else roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private List<View> visible() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    private View find(String text) {
        View partial = null;
        for (View view : visible()) {
            if (!(view instanceof TextView)) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) return view;
            if (partial == null && shown.contains(text)) partial = view;
        }
        return partial;
    }

    /** Scrolls the view into sight, as a user would, then taps it or the nearest view around it that takes clicks. */
    private static void click(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private <T extends View> T first(Class<T> type) {
        for (View view : visible()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    private void type(String text) {
        EditText field = null;
        for (View view : visible()) if (view instanceof EditText && (field == null || view.isFocused())) field = (EditText) view;
        if (field == null) { System.out.println("! no field"); return; }
        field.requestFocus();
        // The whole text is set at once and a search action is always sent, unlike a device
        // keyboard, which enters characters one by one and sends an action only when its key is
        // pressed.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void screen() {
        System.out.println("--- screen");
        for (View view : visible()) {
            if (!(view instanceof TextView) || (((TextView) view).getText().length() == 0 && !(view instanceof EditText))) continue;
            StringBuilder line = new StringBuilder(((TextView) view).getText().toString().replace('\n', ' '));
            line.append("  [").append(view.getClass().getSimpleName());
            if (view.isSelected()) line.append(" selected");
            if (!view.isEnabled()) line.append(" disabled");
            if (view instanceof Checkable && ((Checkable) view).isChecked()) line.append(" checked");
            if (view instanceof EditText && ((EditText) view).getError() != null) line.append(" error: ").append(((EditText) view).getError());
            System.out.println(line.append("]"));
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() == null) System.out.println(ShadowToast.getTextOfLatestToast() + "  [latest Toast]");
        if (!activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars())) System.out.println("(system bars hidden)");
        System.out.println("---");
    }

    private void shot(String file) throws Exception {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote " + file);
    }
}
