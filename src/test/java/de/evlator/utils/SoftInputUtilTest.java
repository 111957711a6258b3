/*
 * Sets an EditText as an Activity's content and asks SoftInputUtil to show the soft keyboard twice
 * in a row; Robolectric's input method manager must still report it visible, so a second request
 * while it is shown does not hide it.
 */
package de.evlator.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The soft keyboard as SoftInputUtil asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftInputUtilTest
{
	@Test
	public void showingTheKeyboardWhileItIsShownKeepsItShown()
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final EditText field = new EditText(activity);
		activity.setContentView(field);

		SoftInputUtil.showSoftKeyboard(field);
		SoftInputUtil.showSoftKeyboard(field);
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
