/*
 * Alert dialog that, each time it starts, sets its background dim amount to 0.5 and its window
 * width to 300 density-independent pixels.
 */
package de.evlator.player_library.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StyleRes;
import android.view.Window;
import android.view.WindowManager;

public class TrackSelectionDialog extends AlertDialog {

    public TrackSelectionDialog(Context context) {
        super(context);
    }

    protected TrackSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected TrackSelectionDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start, after the dialog's own start handling.
        adjustME();
    }

    private void adjustME() {
        final Window w = getWindow();
        // Without a window there is nothing to adjust.
        if (w == null) {
            return;
        }

        final WindowManager.LayoutParams lp = w.getAttributes();
        if (lp == null) {
            return;
        }

        lp.dimAmount = 0.5f;
        float factor = 300f;
        float density = getContext().getResources().getDisplayMetrics().density;
        // density converts dp to pixels. For example, density 2.0 gives a width of 600 pixels.
        lp.width = (int) (factor * density);
        // The changed params take effect only once they are handed back to the window.
        w.setAttributes(lp);
    }

}
