/*
 * Runnable that holds an activity, an IntConsumer, an int, a TextView array and an IntPredicate
 * and, when run, hands the last four to the activity's _lambda$16$app_prinero_MainActivity in the
 * order they were captured.
 */
package app.prinero;

import android.widget.TextView;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ IntConsumer f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ TextView[] f$3;
    public final /* synthetic */ IntPredicate f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, IntConsumer intConsumer, int i, TextView[] textViewArr, IntPredicate intPredicate) {
        this.f$0 = mainActivity;
        this.f$1 = intConsumer;
        this.f$2 = i;
        this.f$3 = textViewArr;
        this.f$4 = intPredicate;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run reuses the same captured values, so repeated posts act on the same array and
        // callbacks.
        this.f$0._lambda$16$app_prinero_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
