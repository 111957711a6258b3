package de.evlator.player_library.net.http;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpClient's server time: taken from a reply, it goes on with the device's clock; the difference to it is the local
 * time minus that server time.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest
{
	@Test
	public void localDiffAfterTheServerTimeWasTaken()
	{
		synchronized (HttpClient.class)
		{
			// a reply's date, taken now
			HttpClient.sServerTime = System.currentTimeMillis() - 60000;
			HttpClient.sServerTimeRealClock = SystemClock.elapsedRealtime();
		}
		SystemClock.sleep(10000);
		assertEquals(System.currentTimeMillis() - HttpClient.getServerTime(), HttpClient.getServerTimeLocalDiff(), 1000);
	}
}
