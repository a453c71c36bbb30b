/*
 * Runnable that captures an activity with an EditText, a Consumer, a Set, an int array, a Dialog
 * and another Runnable, and when run passes those six values unchanged to the activity's
 * _lambda$29$app_prinero_MainActivity.
 */
package app.prinero;

import android.app.Dialog;
import android.widget.EditText;

import java.util.Set;
import java.util.function.Consumer;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Consumer f$2;
    public final /* synthetic */ Set f$3;
    public final /* synthetic */ int[] f$4;
    public final /* synthetic */ Dialog f$5;
    public final /* synthetic */ Runnable f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, EditText editText, Consumer consumer, Set set, int[] iArr, Dialog dialog, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = consumer;
        this.f$3 = set;
        this.f$4 = iArr;
        this.f$5 = dialog;
        this.f$6 = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go in constructor order; the int array and Set are passed by reference, so
        // changes the callee makes to them are visible to whoever created this Runnable.
        this.f$0._lambda$29$app_prinero_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
