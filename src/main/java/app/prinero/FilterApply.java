/*
 * Runnable that captures an activity with an EditText, a Consumer, a Set, an int array, a Dialog
 * and another Runnable, and when run passes those six values unchanged to the activity's
 * applyFilter.
 */
package app.prinero;

import android.app.Dialog;
import android.widget.EditText;

import java.util.Set;
import java.util.function.Consumer;

public final class FilterApply implements Runnable {
    public final MainActivity activity;
    public final EditText years;
    public final Consumer<String> filter;
    public final Set<String> types;
    public final int[] range;
    public final Dialog dialog;
    public final Runnable reload;

    public FilterApply(MainActivity activity, EditText years, Consumer<String> filter, Set<String> types, int[] range, Dialog dialog, Runnable reload) {
        this.activity = activity;
        this.years = years;
        this.filter = filter;
        this.types = types;
        this.range = range;
        this.dialog = dialog;
        this.reload = reload;
    }

    @Override
    public final void run() {
        // Arguments go in constructor order; the int array and Set are passed by reference, so
        // changes the callee makes to them are visible to whoever created this Runnable.
        this.activity.applyFilter(this.years, this.filter, this.types, this.range, this.dialog, this.reload);
    }
}
