/*
 * Extends the AppCompat text view with features configured from XML attributes in initialize.
 * These are per-state custom fonts, tinting of compound drawables, underlining, text size scaling,
 * shrink-to-content width, trimming to the available height with a custom ellipsis, mailto link
 * handling, relaying visibility to another view, and alpha before Honeycomb. Trimming is shared
 * state between setText, onLayout, trimText and requestLayout. setText records the full text, and
 * onLayout shows a shortened copy built by trimText. requestLayout puts the full text back so the
 * next layout trims again from the original.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import de.evlator.bahn_base.R;
import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.player_library.util.Log;
import de.evlator.ui.utils.TypefaceCache;

public class TextView extends AppCompatTextView
{
	/**
	 * Last text given to setText that was not the trimmed copy; trimText cuts from it and
	 * requestLayout restores it.
	 */
	private CharSequence	aOrigText;
	/**
	 * Appended where text is cut; while null, onLayout never trims and configuration changes do
	 * not force a relayout.
	 */
	private CharSequence	aTrimEllipsis;
	/**
	 * Trimmed copy plus the line count and layout width it was built for; trimText reuses it while
	 * both match.
	 */
	private CharSequence	aTrimmedText;
	private int				aTrimmedTextLines;
	private int				aTrimmedTextWidth;
	/**
	 * True while the trimmed copy is the displayed text, so onLayout sets it only once and
	 * requestLayout knows to restore the original.
	 */
	private boolean			aTrimmedTextSet;
	/**
	 * Alpha in the range 0 to 1, kept here only below Honeycomb, where the platform view has no
	 * alpha property of its own.
	 */
	private float			aBackportAlpha = 1f;
	private int				aOrientationVisibility = Configuration.ORIENTATION_UNDEFINED;
	private boolean			aAdjustViewBounds = false;
	/**
	 * When non-null, every compound drawable passed in is wrapped in a tinted copy.
	 */
	private ColorStateList	aCompoundTint;
	/**
	 * Typefaces swapped in by drawableStateChanged; a null pressed or selected typeface means that
	 * state does not change the font.
	 */
	private Typeface		aTypefaceNormal;
	private Typeface		aTypefacePressed;
	private Typeface		aTypefaceSelected;
	private boolean			aGlobalTextScaleAware;
	/**
	 * Text size in pixels before aGlobalTextScale is applied, so rescaling always starts from the
	 * unscaled size and never compounds.
	 */
	private float			aTextSizeCached;
	private float			aGlobalTextScale = 1f;
	/**
	 * Resource id of a view whose visibility mirrors this one; -1 turns relaying off.
	 */
	private int				aRelayVisibilityTarget = -1;
	private boolean			aWindowAttached;

	public TextView(Context context)
	{
		this(context, null);
	}

	public TextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle, 0);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		String		fontName = null;
		String		fontNamePressed = null;
		String		fontNameSelected = null;
		ColorStateList	compoundTint = null;
		int			style = -1;
		int			stylePressed = -1;
		int			styleSelected = -1;
		boolean		underlined = false;

        // Flags are ORed in so any flags already on the paint stay set.
        getPaint().setFlags(getPaint().getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, defStyleRes);

		// Only attributes actually present are visited, so absent ones keep the local defaults of
		// -1, null or false.
		final int count = ta.getIndexCount();
		for (int i = 0; i < count; i++)
		{
			final int a = ta.getIndex(i);

			if (a == R.styleable.TextView_android_adjustViewBounds)
			{
				aAdjustViewBounds = ta.getBoolean(a, false);
			}
			else if (a == R.styleable.TextView_android_textStyle)
			{
				style = ta.getInt(a, -1);
			}
			else if (a == R.styleable.TextView_customFont)
			{
				fontName = ta.getString(a);
			}
			else if (a == R.styleable.TextView_compoundTint)
			{
				compoundTint = ta.getColorStateList(a);
			}
			else if (a == R.styleable.TextView_underlined)
			{
				underlined = ta.getBoolean(a, false);
			}
			else if (a == R.styleable.TextView_globalTextScaleAware)
			{
				aGlobalTextScaleAware = ta.getBoolean(a, false);
			}
			else if (a == R.styleable.TextView_relayVisibilityTo)
			{
				aRelayVisibilityTarget = ta.getResourceId(a, -1);
			}
			else if (a == R.styleable.TextView_customFontPressed)
			{
				fontNamePressed = ta.getString(a);
			}
			else if (a == R.styleable.TextView_customFontSelected)
			{
				fontNameSelected = ta.getString(a);
			}
			else if (a == R.styleable.TextView_textStylePressed)
			{
				stylePressed = ta.getInt(a, -1);
			}
			else if (a == R.styleable.TextView_textStyleSelected)
			{
				styleSelected = ta.getInt(a, -1);
			}
		}
		ta.recycle();

		// -1 means the attribute was absent; pressed and selected styles then follow the normal
		// style, e.g. textStyle bold with no textStylePressed gives a bold pressed style.
		if (style == -1)
		{
			style = Typeface.NORMAL;
		}
		if (stylePressed == -1)
		{
			stylePressed = style;
		}
		if (styleSelected == -1)
		{
			styleSelected = style;
		}

		if (fontName != null && fontName.length() > 0)
		{
			Typeface tf = TypefaceCache.getAssetTypeface(context, fontName, style);

			if (tf != null)
			{
				aTypefaceNormal = tf;
				setTypeface(tf);
			}
		}
		else
		{
			aTypefaceNormal = getTypeface();
		}

		// If the named pressed font cannot be loaded, the normal typeface in the pressed style is
		// used instead; with no font name the field stays null and pressing changes nothing.
		if (fontNamePressed != null && fontNamePressed.length() > 0)
		{
			Typeface tf = TypefaceCache.getAssetTypeface(context, fontNamePressed, stylePressed);

			if (tf != null)
			{
				aTypefacePressed = tf;
			}
			else
			{
				aTypefacePressed = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, stylePressed);
			}
		}
		if (fontNameSelected != null && fontNameSelected.length() > 0)
		{
			Typeface tf = TypefaceCache.getAssetTypeface(context, fontNameSelected, styleSelected);

			if (tf != null)
			{
				aTypefaceSelected = tf;
			}
			else
			{
				aTypefaceSelected = TypefaceCache.getAssetTypeface(context, aTypefaceNormal, styleSelected);
			}
		}

		if (underlined)
		{
			getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		// The super constructor set the XML drawables before aCompoundTint existed, so re-setting
		// them routes them through the override below and tints them.
		if (compoundTint != null)
		{
			aCompoundTint = compoundTint;

			final Drawable[] compDrawables = getCompoundDrawables();
			setCompoundDrawables(compDrawables[0], compDrawables[1], compDrawables[2], compDrawables[3]);
		}

		// Caches the size resolved from the XML attributes and reapplies it multiplied by the
		// scale.
		if (aGlobalTextScaleAware == true)
		{
			aTextSizeCached = getTextSize();
			updateGlobalScaledTextSize();
		}
	}

	/**
	 * Each non-null drawable is rebuilt from its constant state, which it must provide, and
	 * wrapped with the tint list. The original bounds are copied because this setter draws
	 * drawables with the bounds they already have.
	 */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		if (aCompoundTint != null)
		{
			if (left != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, left.getConstantState().newDrawable(getResources()));
				dr.setBounds(left.getBounds());
				left = dr;
			}
			if (top != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				dr.setBounds(top.getBounds());
				top = dr;
			}
			if (right != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, right.getConstantState().newDrawable(getResources()));
				dr.setBounds(right.getBounds());
				right = dr;
			}
			if (bottom != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				dr.setBounds(bottom.getBounds());
				bottom = dr;
			}
		}

		super.setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * Same wrapping as setCompoundDrawables, for the start/end variant.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom)
	{
		if (aCompoundTint != null)
		{
			if (start != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, start.getConstantState().newDrawable(getResources()));
				dr.setBounds(start.getBounds());
				start = dr;
			}
			if (top != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top.getConstantState().newDrawable(getResources()));
				dr.setBounds(top.getBounds());
				top = dr;
			}
			if (end != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, end.getConstantState().newDrawable(getResources()));
				dr.setBounds(end.getBounds());
				end = dr;
			}
			if (bottom != null)
			{
				Drawable dr = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom.getConstantState().newDrawable(getResources()));
				dr.setBounds(bottom.getBounds());
				bottom = dr;
			}
		}

		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);

    	// When an orientation is set, the view is visible only in that orientation and GONE in
    	// every other.
    	if (aOrientationVisibility != Configuration.ORIENTATION_UNDEFINED)
    	{
    		if (aOrientationVisibility == newConfig.orientation)
    		{
    			setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			setVisibility(View.GONE);
    		}
    	}

    	// A new configuration can change the width or height, so trimming must be recomputed.
    	if (aTrimEllipsis != null)
    	{
    		requestLayout();
    	}
    }

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.getAlpha() : aBackportAlpha;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha)
	{
		// Below Honeycomb the value is only stored; dispatchDraw applies it. (int)(alpha * 255)
		// turns 0.5f into 127.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			super.setAlpha(alpha);
		}
		else if (aBackportAlpha != alpha)
		{
			aBackportAlpha = alpha;
			if (onSetAlpha((int)(alpha * 255)))
			{
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f)
		{
			// Children draw into an offscreen layer blended with the stored alpha; restoreToCount
			// drops the layer afterwards.
			int restoreCount = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int)(aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		else
		{
			super.dispatchDraw(canvas);
		}
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Under an AT_MOST width, wrapped text can leave the view wider than its longest line. The
		// width is shrunk to the widest line plus compound padding, but kept no narrower than the
		// top and bottom drawables. Lines of 120.3 and 98 px with 8 px padding on each side give
		// 121 + 16 = 137.
		if (aAdjustViewBounds && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
		{
			final Layout lay = getLayout();
			if (lay != null)
			{
				final int lines = lay.getLineCount();
				int maxWidth = 0;
				for (int i = 0; i < lines; i++)
				{
					maxWidth = (int)Math.max(maxWidth, Math.ceil(lay.getLineWidth(i)));
				}
				maxWidth += getCompoundPaddingLeft() + getCompoundPaddingRight();

				final Drawable[] compDrawables = getCompoundDrawables();
				if (compDrawables != null)
				{
					if (compDrawables[1] != null)
					{
						maxWidth = Math.max(maxWidth, compDrawables[1].getIntrinsicWidth());
					}
					if (compDrawables[3] != null)
					{
						maxWidth = Math.max(maxWidth, compDrawables[3].getIntrinsicWidth());
					}
				}

				if (maxWidth != getMeasuredWidth())
				{
					// Measuring again under an AT_MOST spec of the computed width runs onMeasure
					// with the narrower limit.
					measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (aTrimEllipsis != null)
		{
			final Layout lay = getLayout();
			if (lay != null)
			{
				// Height available to text inside the vertical padding.
				final int height = bottom - top - getPaddingTop() - getPaddingBottom();
				if (lay.getHeight() > height)
				{
					final int lines = lay.getLineCount();
					// Finds the last line whose bottom fits; e.g. line bottoms 20, 40 and 60 with
					// a height of 50 stop at i = 1, so 2 lines are kept. Because the full layout
					// is too tall, line i + 1 always exists for trimText to cut at.
					for (int i = lines - 1; i >= 0; i--)
					{
						if (lay.getLineBottom(i) <= height)
						{
							CharSequence text = trimText(lay, i + 1);
							// trimText returns the cached instance while nothing changed, so
							// comparing by identity detects a new result.
							if (text != aTrimmedText)
							{
								aTrimmedText = text;
								aTrimmedTextLines = i + 1;
								aTrimmedTextWidth = lay.getWidth();
								aTrimmedTextSet = false;
							}
							if (aTrimmedTextSet == false)
							{
								// setText recognizes the trimmed instance and keeps aOrigText. The
								// flag is set only afterwards, so a requestLayout fired from
								// within setText does not restore the original. forceLayout makes
								// the new text go through layout again.
								setText(aTrimmedText);
								forceLayout();
								aTrimmedTextSet = true;
							}
							break;
						}
					}
				}
			}
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Builds the text shown when only `lines` lines fit. The result is cached by line count and
	 * layout width, and the same instance is returned while both and the text are unchanged, so
	 * onLayout can detect a change by identity.
	 */
	private CharSequence trimText(Layout lay, int lines)
	{
		CharSequence fullText;
		// The cut starts at the first line that does not fit and moves forward to the first space,
		// tab, comma or hyphen on that line, or to its end. It then steps back by the ellipsis
		// length. With a one-char ellipsis, line start 40 and a space at 45, the text keeps
		// characters 0 to 43 and then the ellipsis.
		if (aTrimmedTextLines != lines || aTrimmedTextWidth != lay.getWidth())
		{
			fullText = aOrigText;

			int lineStartPos = lay.getLineStart(lines);
			final int lineEndPos = lay.getLineEnd(lines);
			for (; lineStartPos < lineEndPos; lineStartPos++)
			{
				char ch = fullText.charAt(lineStartPos);
				if (ch == ' ' || ch == '\t' || ch == ',' || ch == '-')
				{
					break;
				}
			}

			int cut = lineStartPos - aTrimEllipsis.length();
			SpannableStringBuilder trimmedText = new SpannableStringBuilder(fullText, 0, cut);

			trimmedText = trimmedText.append(aTrimEllipsis);

			// drop characters before the ellipsis until the text fits into the given number of lines
			DynamicLayout dynlay = new DynamicLayout(trimmedText, getPaint(), lay.getWidth(), lay.getAlignment(), lay.getSpacingMultiplier(), lay.getSpacingAdd(), lay.getTopPadding() != 0 || lay.getBottomPadding() != 0);
			// Post-decrement removes the character just before the ellipsis each round: with cut
			// 44, index 43 goes first.
			while (cut-- > 0 && dynlay.getLineCount() > lines)
			{
				trimmedText = trimmedText.replace(cut, cut + 1, "");
			}

			fullText = trimmedText;
		}
		else
		{
			// Same line count and width as last time: the cached instance is returned unchanged.
			fullText = aTrimmedText;
		}

		return fullText;
	}

    @Override
	public void requestLayout()
	{
		super.requestLayout();

		// If the trimmed copy is showing, the full text goes back so the next layout measures and
		// trims from the original. The flag is cleared first so setText treats it as the original.
		if (aTrimmedTextSet == true)
		{
			aTrimmedTextSet = false;
			setText(aOrigText);
		}
	}

	@Override
	public void setText(CharSequence origText, BufferType type)
	{
		// The trimmed copy handed back by onLayout is not recorded as original text. Resetting
		// aTrimmedTextLines to 0 makes the next trimText rebuild, since onLayout always asks for
		// at least one line.
		if (origText != aTrimmedText)
		{
			// New text drops the trimmed text cached for the old one.
			if (origText != aOrigText)
			{
				aTrimmedTextLines = 0;
			}
			aOrigText = origText;
			aTrimmedTextSet = false;
		}

		URLSpan[] spans = null;
		// Records whether the incoming spanned text carried URL spans; the link handling below
		// runs only in that case.
		if (type == BufferType.SPANNABLE && origText != null && origText instanceof Spanned && getAutoLinkMask() != 0)
		{
			spans = ((Spanned)origText).getSpans(0, origText.length(), URLSpan.class);
		}
		super.setText(origText, type);

		CharSequence text = getText();
		if (getAutoLinkMask() != 0 && text instanceof Spannable && spans != null && spans.length > 0)
		{
			URLSpan[] urlSpans = ((Spannable)text).getSpans(0, ((Spannable)text).length(), URLSpan.class);
			for (int i = 0; i < urlSpans.length; i++)
			{
				// Mailto links are swapped for MailToURLSpan over the same range with the same
				// flags, and the array entry is updated to match.
				if (urlSpans[i].getURL().startsWith("mailto:"))
				{
					MailToURLSpan mailtospan = new MailToURLSpan(urlSpans[i].getURL());
					int s = ((Spannable)text).getSpanStart(urlSpans[i]);
					int e = ((Spannable)text).getSpanEnd(urlSpans[i]);
					int f = ((Spannable)text).getSpanFlags(urlSpans[i]);
					((Spannable)text).removeSpan(urlSpans[i]);
					((Spannable)text).setSpan(mailtospan, s, e, f);
					urlSpans[i] = mailtospan;
				}
			}
			// If no URL span survived in the displayed text, the original ones are copied back at
			// their original positions, which assumes the displayed text has the same length.
			// LinkMovementMethod makes them clickable.
			if (urlSpans.length == 0 && origText instanceof Spanned)
			{
				urlSpans = ((Spanned)origText).getSpans(0, origText.length(), URLSpan.class);
				if (urlSpans.length > 0)
				{
					for (int i = 0; i < urlSpans.length; i++)
					{
						int s = ((Spanned)origText).getSpanStart(urlSpans[i]);
						int e = ((Spanned)origText).getSpanEnd(urlSpans[i]);
						int f = ((Spanned)origText).getSpanFlags(urlSpans[i]);
						((Spannable)text).setSpan(urlSpans[i], s, e, f);
					}
					setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		aWindowAttached = true;

		// The target is searched through ancestors, which may not exist until the view is
		// attached.
		relayVisibility();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		aWindowAttached = false;
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		if (aGlobalTextScaleAware)
		{
			final Context c = getContext();
			final Resources res = c == null ? Resources.getSystem() : c.getResources();
			// Converts any unit to pixels, caches that, then applies the scale in pixels. 14sp at
			// a scaled density of 2 gives 28 px cached; a scale of 1.5 sets 42 px.
			size = TypedValue.applyDimension(unit, size, res.getDisplayMetrics());

			aTextSizeCached = size;
			size *= aGlobalTextScale;
			unit = TypedValue.COMPLEX_UNIT_PX;
		}

		super.setTextSize(unit, size);
	}

	private void updateGlobalScaledTextSize()
	{
		// Calls super directly so the scaled size is not cached as the unscaled one.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		relayVisibility();
	}

	private void relayVisibility()
	{
		if (aRelayVisibilityTarget != -1)
		{
			ViewParent parent = getParent();
			// Walks up the ancestors and searches each one's subtree, so the nearest ancestor
			// holding the id supplies the target. Parents that are not Views are skipped.
			while (parent != null)
			{
				if (parent instanceof View)
				{
					View target = ((View)parent).findViewById(aRelayVisibilityTarget);
					if (target != null)
					{
						target.setVisibility(getVisibility());
						break;
					}
				}
				parent = parent.getParent();
			}
		}
	}

	public void setEllipsisSequence(CharSequence seq)
	{
		// Compared by identity; requestLayout both restores the full text and triggers trimming
		// with the new ellipsis.
		if (seq != aTrimEllipsis)
		{
			aTrimEllipsis = seq;
			requestLayout();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// Pressed wins over selected, which wins over normal. super.setTypeface is used so the
		// override below does not record a state font as the normal one.
		if (aTypefacePressed != null && isPressed())
		{
			if (getTypeface() != aTypefacePressed)
			{
				super.setTypeface(aTypefacePressed);
			}
		}
		else if (aTypefaceSelected != null && isSelected())
		{
			if (getTypeface() != aTypefaceSelected)
			{
				super.setTypeface(aTypefaceSelected);
			}
		}
		else
		{
			if (getTypeface() != aTypefaceNormal)
			{
				super.setTypeface(aTypefaceNormal);
			}
		}
	}

	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
		// A typeface set from outside becomes the one restored when the view is neither pressed
		// nor selected.
		if (tf != aTypefaceNormal)
		{
			aTypefaceNormal = tf;
		}
	}

	/**
	 * On click, the base context is searched by reflection for a public onMailToClicked(View,
	 * String), which then receives the link. On a restricted context, or when lookup or the call
	 * throws, the default URLSpan behaviour runs instead.
	 */
	private static class MailToURLSpan extends URLSpan
	{
		public MailToURLSpan(String url)
		{
			super(url);
		}

		@Override
		public void onClick(View widget)
		{
			Context ctx = widget.getContext();
			if (ctx instanceof ContextWrapper)
			{
				// Only one wrapper layer is removed.
				ctx = ((ContextWrapper)ctx).getBaseContext();
			}
			if (ctx.isRestricted() == false)
			{
				try
				{
					ctx.getClass().getMethod("onMailToClicked", View.class, String.class).invoke(ctx, widget, getURL());
					return;
				}
				catch (Throwable th)
				{
					// Any failure is logged and falls through to the default handling.
					Log.e(this, th);
				}
			}
			super.onClick(widget);
		}
	}
}
