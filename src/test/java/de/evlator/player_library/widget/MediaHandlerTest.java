/*
 * Points MediaHandler at a port where nothing answers, asks for the app data, and records which
 * listener callback arrives. A loop waits for the first reply while idling the main looper. The
 * result must be exactly one "failure".
 */
package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MediaHandler's replies: a request that fails reaches the listener's failure callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHandlerTest
{
	@Test
	public void aFailedAppDataRequestIsReportedAsFailure() throws Exception
	{
		MediaHandler.initialize(RuntimeEnvironment.getApplication());
		// nothing answers on this port
		MediaHandler.buildBaseUrl("127.0.0.1:1");
		final List<String> replies = new ArrayList<>();
		MediaHandler.getAppData(new MediaHandler.GetAppDataListener()
		{
			@Override
			public void onGetAppDataSuccess(final String info)
			{
				replies.add("success");
			}

			@Override
			public void onGetAppDataFailure(final String info)
			{
				replies.add("failure");
			}
		});
		// At most 200 rounds of 50 ms, about 10 s; the loop stops at the first reply, so the list
		// comparison below also proves that no success came.
		for (int i = 0; i < 200 && replies.isEmpty(); i++)
		{
			Thread.sleep(50);
			// Runs callbacks that were posted to the main looper, where the listener's reply may
			// be delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("failure"), replies);
	}
}
