/*
 * Builds a plain Activity with the app theme for each test and checks the app's views on their
 * own: both ScaleFitImageView classes through shared helpers that take their setters as method
 * references, TextView's scale awareness, underline and trimming, FadeFrameLayout after a
 * fade-out, and ViewUtil.findParentViewById. Views are sized by hand with exact measure specs,
 * laid out and, where pixels matter, drawn into bitmaps.
 */
package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.evlator.bahn_base.R;
import de.evlator.ui.utils.ViewUtil;

/**
 * The app's own views on their own: ScaleFitImageView (also the player's copy), TextView, FadeFrameLayout and
 * ViewUtil's walk up the view tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
	/**
	 * Created fresh in setUp for each test; every view here takes it as its context.
	 */
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The app theme is set before any view is built, so views created afterwards resolve their
		// styled attributes against it.
		activity.setTheme(R.style.AppTheme);
	}

	private static Bitmap bitmap()
	{
		// 200 by 100 pixels, twice each side of the 100 by 50 area that drawn lays views out in.
		return Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
	}

	private static int exactly(final int size)
	{
		// A spec that forces the given size, so measure yields that size whatever the view's
		// content.
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void imageViewsRecycleOnlyTheirOwnReplacedBitmap()
	{
		final ScaleFitImageView view = new ScaleFitImageView(activity);
		// Each class is passed with its own setters as method references, so one helper checks
		// both; they share no type here beyond View.
		assertRecyclesOnlyItsOwnReplacedBitmap(view, view::setRecycleEnabled, view::setImageBitmap, view::setImageDrawable);
		final de.evlator.player_library.ui.ScaleFitImageView player = new de.evlator.player_library.ui.ScaleFitImageView(activity);
		assertRecyclesOnlyItsOwnReplacedBitmap(player, player::setRecycleEnabled, player::setImageBitmap, player::setImageDrawable);
	}

	private static void assertRecyclesOnlyItsOwnReplacedBitmap(final View view, final Consumer<Boolean> recycleEnabled,
			final Consumer<Bitmap> setBitmap, final Consumer<Drawable> setDrawable)
	{
		// With recycling on, setting the same bitmap twice must leave it unrecycled, and replacing
		// a drawable handed in from outside must leave that drawable's bitmap unrecycled.
		recycleEnabled.accept(true);
		final Bitmap own = bitmap();
		setBitmap.accept(own);
		setBitmap.accept(own);
		assertFalse("the bitmap set again", own.isRecycled());

		final BitmapDrawable shared = new BitmapDrawable(view.getResources(), bitmap());
		setDrawable.accept(shared);
		setBitmap.accept(bitmap());
		assertFalse("a drawable set from outside", shared.getBitmap().isRecycled());
	}

	@Test
	public void imageViewsStretchADrawableWithoutSizeOverTheirArea()
	{
		final ScaleFitImageView view = new ScaleFitImageView(activity);
		assertStretches(view, view::setImageBitmap, view::setImageDrawable);
		final de.evlator.player_library.ui.ScaleFitImageView player = new de.evlator.player_library.ui.ScaleFitImageView(activity);
		assertStretches(player, player::setImageBitmap, player::setImageDrawable);
	}

	private static void assertStretches(final View view, final Consumer<Bitmap> setBitmap, final Consumer<Drawable> setDrawable)
	{
		// a bitmap twice the view's size is drawn at half scale first
		setBitmap.accept(bitmap());
		// Drawing once with the bitmap fixes the view's scaling for it; the ColorDrawable that
		// follows has no intrinsic size, so red at (0,0) and (99,49), the first and last pixels of
		// the 100 by 50 area, shows it was stretched over the whole area rather than drawn at the
		// old scale.
		drawn(view);
		setDrawable.accept(new ColorDrawable(Color.RED));
		final Bitmap drawn = drawn(view);
		assertEquals(Color.RED, drawn.getPixel(0, 0));
		assertEquals(Color.RED, drawn.getPixel(99, 49));
	}

	private static Bitmap drawn(final View view)
	{
		// Measure and layout both use 100 by 50 before drawing, so the view's bounds match the
		// bitmap it is drawn into.
		view.measure(exactly(100), exactly(50));
		view.layout(0, 0, 100, 50);
		final Bitmap drawn = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn;
	}

	@Test
	public void imageViewsFromALayoutRedrawWhenTheirSourceChanges()
	{
		// The source comes in as a layout attribute, the path an inflated view takes; the
		// drawable's callback being the view means the drawable's invalidations reach it.
		final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ble_indicator").build();
		final ScaleFitImageView view = new ScaleFitImageView(activity, attrs);
		assertSame(view, view.getDrawable().getCallback());
		final de.evlator.player_library.ui.ScaleFitImageView player = new de.evlator.player_library.ui.ScaleFitImageView(activity, attrs);
		assertSame(player, player.getDrawable().getCallback());
	}

	@Test
	public void imageViewMeasuresWithinItsParentsLimits()
	{
		final ScaleFitImageView view = new ScaleFitImageView(activity);
		view.setImageBitmap(bitmap());
		// The limits below are derived from these values; if the drawable reports 200 by 100, an
		// AT_MOST width of 100 must give 100 by 50, keeping the aspect ratio.
		final int width = view.getDrawable().getIntrinsicWidth();
		final int height = view.getDrawable().getIntrinsicHeight();

		// a parent's limit below the view's maximum
		view.setMaxWidth(width);
		view.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(width / 2, view.getMeasuredWidth());
		assertEquals(height / 2, view.getMeasuredHeight());

		// covering: with any width, the height bound decides
		view.setMaxWidth(-1);
		// With adjust-view-bounds off and the width unspecified, an AT_MOST height of half the
		// drawable's height must still give half its width; the player's copy is checked only for
		// this case.
		view.setAdjustViewBounds(false);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
		assertEquals(width / 2, view.getMeasuredWidth());
		assertEquals(height / 2, view.getMeasuredHeight());
		final de.evlator.player_library.ui.ScaleFitImageView player = new de.evlator.player_library.ui.ScaleFitImageView(activity);
		player.setImageBitmap(bitmap());
		player.setAdjustViewBounds(false);
		player.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
		assertEquals(width / 2, player.getMeasuredWidth());
		assertEquals(height / 2, player.getMeasuredHeight());
	}

	@Test
	public void textViewKeepsItsSizeWhenScaleAwareAndAddsTheUnderlineToItsPaint()
	{
		// A scale-aware view must report exactly the pixel size it is given, 20 from the layout
		// and 30 from setTextSize, with no factor applied.
		final TextView scaled = new TextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.globalTextScaleAware, "true").addAttribute(android.R.attr.textSize, "20px").build());
		assertEquals(20f, scaled.getTextSize(), 0);
		scaled.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		assertEquals(30f, scaled.getTextSize(), 0);

		final TextView underlined = new TextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.underlined, "true").build());
		// The underline flag must be added to the paint's flags, not replace them, so
		// anti-aliasing stays set.
		final int flags = underlined.getPaint().getFlags();
		assertTrue((flags & Paint.UNDERLINE_TEXT_FLAG) != 0);
		assertTrue("antialiasing stays", (flags & Paint.ANTI_ALIAS_FLAG) != 0);
	}

	@Test
	public void textViewTrimsNewTextToItsHeight()
	{
		final TextView text = new TextView(activity);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		text.setEllipsisSequence("\u2026");
		// Two and a half lines plus padding, e.g. a line height of 23 gives 23 * 5 / 2 = 57; the
		// 41 words of words() cannot fit, so the text must be cut and end with the ellipsis.
		final int height = text.getLineHeight() * 5 / 2 + text.getPaddingTop() + text.getPaddingBottom();
		text.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));

		// A second text set after the first was trimmed checks that trimming applies to each new
		// text, not only the first one.
		text.setText(words("Alpha"));
		layout(text, height);
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Alpha alpha") && text.getText().toString().endsWith("\u2026"));

		text.setText(words("Beta"));
		layout(text, height);
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Beta beta") && text.getText().toString().endsWith("\u2026"));
	}

	private static String words(final String word)
	{
		final StringBuilder text = new StringBuilder(word);
		// Gives the word followed by 40 lower-case copies, 41 words in all, e.g. "Alpha alpha
		// alpha …".
		for (int i = 0; i < 40; i++)
		{
			text.append(' ').append(word.toLowerCase());
		}
		return text.toString();
	}

	private static void layout(final View view, final int height)
	{
		// Measures and lays out twice at 200 by the given height, so any change the first pass
		// makes to the text is measured and laid out again.
		for (int pass = 0; pass < 2; pass++)
		{
			view.measure(exactly(200), exactly(height));
			view.layout(0, 0, 200, height);
		}
	}

	@Test
	public void fadeFrameShowsItsChildrenOpaqueAfterAFinishedFadeOut()
	{
		final FadeFrameLayout fade = new FadeFrameLayout(activity);
		final View child = new View(activity);
		fade.addView(child);
		activity.setContentView(fade);
		fade.show(true);

		fade.hide();
		// computeScroll runs before and after the main looper is idled for the animation duration
		// plus 50 ms, driving the fade to its end; then the frame counts as completely hidden and
		// its child is GONE.
		fade.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FadeFrameLayout.DEFAULT_ANIMATION_DURATION + 50));
		fade.computeScroll();
		assertTrue(fade.isCompletelyHidden());
		assertEquals(View.GONE, child.getVisibility());

		// After a finished fade-out, show(true) must make the child visible again and set the
		// frame's alpha to exactly 1.
		fade.show(true);
		assertEquals(View.VISIBLE, child.getVisibility());
		assertEquals(1f, fade.getAlpha(), 0);
	}

	@Test
	public void findParentViewByIdEndsAtTheWindowsRoot()
	{
		// The view is the activity's content with no R.id.image above it, so the walk up must stop
		// at the window's root and give null.
		final View view = new View(activity);
		activity.setContentView(view);
		assertNull(ViewUtil.findParentViewById(view, R.id.image));
	}
}
