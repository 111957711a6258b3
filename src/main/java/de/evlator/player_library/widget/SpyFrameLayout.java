/*
 * A FrameLayout that reports window attach, detach and window-visibility changes to at most one
 * listener as small integer state codes. The framework calls the three overridden callbacks. Each
 * maps its event to a VIS_STATE constant and passes it through informListeners to the registered
 * IVisibilityStateListener. The listener field is the only mutable state, and events that arrive
 * while it is null are dropped.
 */
package de.evlator.player_library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpyFrameLayout extends FrameLayout {
    private static final String TAG = "SpyFrameLayout";
    /**
     * Package-visible codes that listeners compare against; each callback below sends exactly one
     * of them.
     */
    static final int VIS_STATE_UNSET = 0;
    static final int VIS_STATE_ATTACHED = 1;
    static final int VIS_STATE_DETACHED = 2;
    static final int VIS_STATE_GONE = 3;
    static final int VIS_STATE_INVISIBLE = 4;
    static final int VIS_STATE_VISIBLE = 5;
    private IVisibilityStateListener aVisStateListener;

    public SpyFrameLayout(@NonNull final Context context) {
        this(context, null);
    }

    public SpyFrameLayout(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpyFrameLayout(@NonNull final Context context, @Nullable final AttributeSet attrs,
                          @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpyFrameLayout(@NonNull final Context context, @Nullable final AttributeSet attrs,
                          @AttrRes final int defStyleAttr, @StyleRes final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Setting null unregisters, so later events are silently dropped by informListeners; passing
     * the current listener again changes nothing.
     */
    void setVisibilityStateListener(@Nullable IVisibilityStateListener listener) {
        if (aVisStateListener != listener) {
            aVisStateListener = listener;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Any value other than GONE or INVISIBLE counts as visible; for example, VISIBLE is
        // reported as 5.
        int visState = VIS_STATE_VISIBLE;
        if (visibility == GONE) {
            visState = VIS_STATE_GONE;
        } else if (visibility == INVISIBLE) {
            visState = VIS_STATE_INVISIBLE;
        }

        informListeners(visState);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Super runs first, so the view is already attached when the listener hears ATTACHED.
        informListeners(VIS_STATE_ATTACHED);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is told before super detaches, so it can still act on an attached view
        // while handling DETACHED.
        informListeners(VIS_STATE_DETACHED);
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The listener is called synchronously on the thread that delivered the framework callback.
     */
    private void informListeners(int visState) {
        if (aVisStateListener != null) {
            aVisStateListener.onVisibilityStateChanged(visState);
        }
    }

    interface IVisibilityStateListener {
        void onVisibilityStateChanged(int visibilityState);
    }
}
