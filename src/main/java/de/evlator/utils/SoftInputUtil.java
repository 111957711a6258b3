/*
 * Hides the soft keyboard for, or clears focus from, every EditText found in the given view trees,
 * and shows the keyboard for a single view. The two recursive methods walk each ViewGroup
 * depth-first and act only on EditText views, passing over all other views. A null varargs array
 * does nothing.
 */
package de.evlator.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftInputUtil {

    public static void hideSoftKeyboardRecursive(View... views) {
        if (views != null) {
            for (View view : views) {
                if (view instanceof EditText) {
                    hideSoftKeyboard(view);
                } else if (view instanceof ViewGroup) {
                    for (int i = 0, j = ((ViewGroup) view).getChildCount(); i < j; i++) {
                        hideSoftKeyboardRecursive(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }
    }

    /**
     * The request is tied to the view's window token, so the view's own window is the one
     * addressed.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is asked for only once the view has the focus that it types into.
        if (view.requestFocus()) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Focus is cleared only on EditText views; focus held by any other view in the tree stays
     * where it is.
     */
    public static void clearFocus(View... views) {
        if (views != null) {
            for (View view : views) {
                if (view instanceof EditText) {
                    view.clearFocus();
                } else if (view instanceof ViewGroup) {
                    for (int i = 0, j = ((ViewGroup) view).getChildCount(); i < j; i++) {
                        clearFocus(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }
    }
}
