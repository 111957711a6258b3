/*
 * Draws one line of text that scrolls leftwards across the view in an endless loop, repeated with
 * an optional separator so the strip stays filled. setTickerMessage takes a message with an expiry
 * in epoch seconds, flattens its whitespace, and shows or hides the view. onDraw then measures the
 * text once, derives the scroll position from elapsed uptime, and posts the next frame until the
 * expiry passes. The view starts as GONE, and each visibility change is copied to a view with a
 * configured id, found by searching upwards through the parents.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import de.evlator.bahn_base.R;
import de.evlator.data.TickerMessage;
import de.evlator.ui.utils.TypefaceCache;

public class TickerView extends View {

    /**
     * Scroll speed in pixels per second; the default is 20 dp per second.
     */
    private final float           aSpeed;
    private final TextPaint       aPaint              = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    private       String          aSeparatorText;
    private       float           aSeparatorTextWidth;
    /**
     * Raw message text last accepted, kept so that an unchanged message skips the whitespace
     * normalising.
     */
    @Nullable
    private       String          aPinMessage;
    /**
     * Expiry of the message in seconds since the epoch; 0 means there is no message.
     */
    @IntRange(from = 0)
    private       int             aPinVisibleUntil;
    /**
     * Id of a view whose visibility mirrors this one, or -1 for none.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private       int             aRelayVisibilityTarget = -1;
    /**
     * Normalised text that is actually drawn; null while nothing is shown.
     */
    @Nullable
    private       String          aTmpMessage;
    /**
     * Cached width of the drawn text; -1 means it must be measured again at the next draw.
     */
    private       float           aTmpMessageWidth       = -1;
    private       float           aTmpMessageBaseline;
    /**
     * Uptime in milliseconds at which the text's left edge stood at the view's right edge; 0 means
     * the animation has not started yet.
     */
    private       long            aTmpAnimationOffset;

    public TickerView(Context context) {
        this(context, null);
    }

    public TickerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        aPaint.setColor(0xff000000);
        aPaint.setTypeface(Typeface.DEFAULT);

        // The default of 20 dp per second is converted to pixels so the speed looks the same on
        // any density, for example 40 px/s at density 2.
        float speed = 20 * context.getResources().getDisplayMetrics().density;

        final TypedArray ta = context.getTheme()
                                     .obtainStyledAttributes(attrs, R.styleable.TickerView, defStyleAttr, defStyleRes);
        // Walks only the attributes actually set, so any attribute left out keeps the default
        // given above.
        for (int i = 0, n = ta.getIndexCount(), attr; i < n; ++i) {
            attr = ta.getIndex(i);
            if (attr == R.styleable.TickerView_customFont) {
                Typeface typeface = TypefaceCache.getAssetTypeface(context, ta.getString(attr));
                if (typeface != null) {
                    aPaint.setTypeface(typeface);
                }
            } else if (attr == R.styleable.TickerView_relayVisibilityTo) {
                aRelayVisibilityTarget = ta.getResourceId(attr, -1);
            } else if (attr == R.styleable.TickerView_android_textColor) {
                aPaint.setColor(ta.getColor(attr, aPaint.getColor()));
            } else if (attr == R.styleable.TickerView_android_textSize) {
                aPaint.setTextSize(ta.getDimension(attr, aPaint.getTextSize()));
            } else if (attr == R.styleable.TickerView_pitSpeed) {
                speed = ta.getDimension(attr, speed);
            } else if (attr == R.styleable.TickerView_pitSeparatorText) {
                aSeparatorText = ta.getString(attr);
            }
        }
        ta.recycle();

        aSpeed = speed;

        // Measured after the loop so the width uses the final typeface and text size, whatever
        // order the attributes came in.
        if (aSeparatorText != null && aSeparatorText.length() > 0) {
            aSeparatorTextWidth = aPaint.measureText(aSeparatorText);
        }

        // Stays hidden until setTickerMessage supplies a message; there is no parent yet, so
        // nothing is relayed here.
        setVisibility(GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Height left for the text after removing the padding and the font's extent (the descent
        // and the negative ascent), for example a 40 px view with no padding, ascent -12 and
        // descent 4 gives 40 - 4 - 12 = 24.
        final float messageHeight = bottom - top - getPaddingTop() - getPaddingBottom() - aPaint.descent() + aPaint.ascent();

        // Centres the text vertically below the top padding. With the numbers above the baseline
        // is 0 + 24 / 2 + 12 = 24.
        aTmpMessageBaseline = getPaddingTop() + messageHeight / 2 - aPaint.ascent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Relays again once a parent exists, since calls made before attaching find no target.
        relayVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        relayVisibility();
    }

    private void relayVisibility() {
        if (aRelayVisibilityTarget == -1) {
            return;
        }

        // Searches each ancestor's subtree in turn, nearest first, so the closest view with the id
        // wins and only that first match is updated.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof View) {
                final View view = ((View) parent).findViewById(aRelayVisibilityTarget);
                if (view != null) {
                    view.setVisibility(getVisibility());
                    return;
                }
            }
        }
    }

    public void setTickerMessage(@Nullable TickerMessage scrollText) {
        boolean invalidate = false;

        boolean hasMessage = aTmpMessage != null;
        // A null message is handled like an expired one.
        final int visibleUntil = (scrollText == null ? 0 : scrollText.visibleUntil);
        // visibleUntil is in seconds, so the clock is divided down to match; a time in the past
        // clears every field and hides the view.
        if (visibleUntil == 0 || visibleUntil < System.currentTimeMillis() / 1000) {
            aPinMessage = null;
            aTmpMessage = null;
            aPinVisibleUntil = 0;
            aTmpMessageWidth = -1;
            hasMessage = false;
            invalidate = true;
        } else {
            // Compared against the raw text so that a repeated message is not normalised again.
            if (!TextUtils.equals(aPinMessage, scrollText.message)) {
                aPinMessage = scrollText.message;

                String newMessage = scrollText.message;

                // Line breaks and tabs become spaces, the ends are trimmed and runs of spaces
                // collapse to one; for example, a CR LF pair and a tab between "a" and "b" turn
                // into two spaces and then into the single space of "a b".
                newMessage = newMessage.replace("\r\n", " ")
                                       .replace("\r", " ")
                                       .replace("\n", " ")
                                       .replace("\t", " ")
                                       .trim()
                                       .replaceAll("  +", " ");

                // A message made only of whitespace is treated as no message.
                if (newMessage.length() == 0) {
                    newMessage = null;
                }

                if (!TextUtils.equals(aTmpMessage, newMessage)) {
                    aTmpMessage = newMessage;
                    aTmpMessageWidth = -1;
                    // A new text restarts the scroll from the right edge.
                    aTmpAnimationOffset = 0;
                    invalidate = true;

                    hasMessage = aTmpMessage != null;
                }
            }
            // A new expiry alone also forces a redraw, so that onDraw checks the new time.
            if (aPinVisibleUntil != visibleUntil) {
                aPinVisibleUntil = visibleUntil;
                invalidate = true;
            }
        }

        // Making the view visible triggers a draw by itself; an already visible view needs an
        // explicit frame request.
        if (invalidate) {
            if (hasMessage) {
                if (getVisibility() == GONE) {
                    setVisibility(VISIBLE);
                } else {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            } else if (getVisibility() != GONE) {
                setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Hides the view if the message was cleared between frames.
        if (aTmpMessage == null) {
            setVisibility(GONE);
            return;
        }

        // calculate text size
        if (aTmpMessageWidth < 0) {
            // Measured lazily, because each text change resets the cache to -1.
            aTmpMessageWidth = aPaint.measureText(aTmpMessage);
        }
        // With nothing visible to scroll, the view hides instead of looping.
        if (aTmpMessageWidth == 0) {
            setVisibility(GONE);
            return;
        }

        // calculate new text position
        final long now = SystemClock.uptimeMillis();
        // An offset of 0 starts the animation now; an offset in the future is also reset, so
        // elapsed time never goes negative.
        if (aTmpAnimationOffset == 0 || aTmpAnimationOffset > now) {
            aTmpAnimationOffset = now;
        }
        final int width = getWidth();
        // current text start position
        float x = width - aSpeed * (now - aTmpAnimationOffset) / 1000;
        // truncate text start position at most as many times as needed until it's visible again
        final float start = -(aTmpMessageWidth + aSeparatorTextWidth);
        if (x < start) {
            // Java's float remainder keeps the sign of x, so x lands in (start, 0]. For example,
            // with a 300 px view, 40 px/s, a 100 px message and a 20 px separator, start is -120;
            // after 12 s x = 300 - 480 = -180, which wraps to -60.
            final float newX = x % start;
            // Moves the start time forward by the distance skipped, so later frames continue from
            // the wrapped position instead of jumping. In the example, the offset moves 3000 ms
            // later and the next frame recomputes 300 - 360 = -60.
            aTmpAnimationOffset += (newX - x) / aSpeed * 1000;
            x = newX;
        }

        // draw text as often as needed to fill the width
        while (x < width) {
            canvas.drawText(aTmpMessage, x, aTmpMessageBaseline, aPaint);
            x += aTmpMessageWidth;
            // Without a separator the copies follow each other with no gap; the separator width is
            // then 0.
            if (aSeparatorText != null) {
                canvas.drawText(aSeparatorText, x, aTmpMessageBaseline, aPaint);
                x += aSeparatorTextWidth;
            }
        }

        // Once the expiry passes, the view hides after this frame; otherwise requesting the next
        // frame keeps the animation running.
        if (aPinVisibleUntil <= System.currentTimeMillis() / 1000) {
            setVisibility(GONE);
        } else {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

}
