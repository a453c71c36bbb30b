/*
 * Runnable that holds an activity, an IntConsumer, an int, a TextView array and an IntPredicate
 * and, when run, hands the last four to the activity's choose in the order they were captured.
 */
package app.prinero;

import android.widget.TextView;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

public final class ChoiceClick implements Runnable {
    public final MainActivity activity;
    public final IntConsumer pick;
    public final int index;
    public final TextView[] options;
    public final IntPredicate selected;

    public ChoiceClick(MainActivity activity, IntConsumer pick, int index, TextView[] options, IntPredicate selected) {
        this.activity = activity;
        this.pick = pick;
        this.index = index;
        this.options = options;
        this.selected = selected;
    }

    @Override
    public final void run() {
        // Each run reuses the same captured values, so repeated posts act on the same array and
        // callbacks.
        this.activity.choose(this.pick, this.index, this.options, this.selected);
    }
}
