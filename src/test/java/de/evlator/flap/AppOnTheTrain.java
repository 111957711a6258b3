package de.evlator.flap;

import org.junit.After;

import de.evlator.stubs.host.AppHost;

/**
 * Base of the tests that run the app: a device in the train's time zone, the app closed after each test.
 */
public abstract class AppOnTheTrain
{
	protected AppHost aHost;

	@After
	public void close()
	{
		if (aHost != null)
		{
			aHost.close();
		}
	}
}
