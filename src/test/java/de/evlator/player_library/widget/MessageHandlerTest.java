package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.evlator.player_library.R;

/**
 * MessageHandler's rule: a code above 10000 is shown as a toast with its text (the detail goes to the log only);
 * lower codes and unknown codes are only logged.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest
{
	@Test
	public void onlyExternalCodesShowAToast()
	{
		final Context context = RuntimeEnvironment.getApplication();
		MessageHandler.resolveErrorCode(context, "test", 10101, "Service token refused");
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(context.getString(R.string.pit_text_external_error_receiving_license_failed), ShadowToast.getTextOfLatestToast());

		MessageHandler.resolveErrorCode(context, "test", 4, null);
		MessageHandler.resolveErrorCode(context, "test", 1, null);
		MessageHandler.resolveErrorCode(context, "test", 20000, "unknown");
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
