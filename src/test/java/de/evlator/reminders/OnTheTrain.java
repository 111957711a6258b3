package de.evlator.reminders;

import android.app.Application;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import de.evlator.data.Station;
import de.evlator.model.session.Session;
import de.evlator.stubs.host.AppHost;
import de.evlator.testing.Apps;
import de.evlator.ui.InfoFlapViewHor_2017_04;

/**
 * The reminder tests' device: on the train's clock, each test in a new process as far as reminders go; with the
 * app, when started, closed after the test.
 */
abstract class OnTheTrain
{
	protected Application aApp;
	protected long aNow;
	protected AppHost aHost;
	protected InfoFlapViewHor_2017_04 aFlap;
	/** The info flap's last station, the one whose bell the tests tap. */
	protected Station aLast;

	@Before
	public void newProcess()
	{
		aApp = RuntimeEnvironment.getApplication();
		Reminders.newProcess(aApp);
		aNow = System.currentTimeMillis() / 1000L;
	}

	protected void startToMainScreen() throws IOException
	{
		aHost = Apps.startToMainScreen();
		aFlap = Apps.find(aHost, InfoFlapViewHor_2017_04.class);
		final List<Station> stations = Session.sFlapInfo.getStations();
		aLast = stations.get(stations.size() - 1);
	}

	@After
	public void close()
	{
		if (aHost != null)
		{
			aHost.close();
		}
	}
}
