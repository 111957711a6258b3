/*
 * The tests point SessionHandler's environment check at a chosen host name by writing its private
 * static field with reflection, then run doEnvironmentCheck or doRestartRequiredCheck and record
 * their callbacks as strings in aResults. The checks answer asynchronously, so check waits up to
 * 20000 ms with aHost.runUntil for a new result. restartCheck queues one more environment check
 * behind the restart check and waits for that one, so the restart check has answered by then. The
 * assertions then read the static URLs, operator and developer flag the checks leave behind.
 */
package de.evlator.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * The environment check: where it moves the app's URLs, its fallback to the default host, and when the restart
 * check asks for a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionHandlerTest
{
	/**
	 * The host is only used to run the app while waiting for callbacks.
	 */
	private final AppHost aHost = new AppHost();

	/** Results of the checks, in order: "ip:<ip>", "failed", "restart". */
	private final List<String> aResults = new ArrayList<>();

	@Test
	public void resolvedAddressMovesUrlsAndChangedAddressRestarts() throws Exception
	{
		// The first check resolves and records its IP; the restart check against another address
		// adds "restart".
		check("127.0.0.1");
		restartCheck("127.0.0.2");

		assertEquals("[ip:127.0.0.1, restart]", aResults.toString());
		// All URLs are now built on the new address with port 8080, and isCurrentMainHost matches
		// only that host, and never null.
		assertEquals("http://127.0.0.2:8080/%s", SessionHandler.sUrlFmt);
		assertEquals("http://127.0.0.2:8080/portal/nextconnections.html", SessionHandler.sUrlNextConnections);
		assertEquals("http://127.0.0.2:8080/api/emergencycall", SessionHandler.sUrlEmergencyCall);
		assertTrue(SessionHandler.isCurrentMainHost("http://127.0.0.2:8080/portal/info.html"));
		assertFalse(SessionHandler.isCurrentMainHost("http://127.0.0.1:8080/portal/info.html"));
		assertFalse(SessionHandler.isCurrentMainHost(null));
		assertNull(SessionHandler.sOperator);
	}

	@Test
	public void unresolvedNameFallsBackToDefaultHost() throws Exception
	{
		final PortalServer server = Apps.server();
		check("127.0.0.1");
		// An unresolvable name falls back to the default host, which marks the system as a
		// developer one with operator dev.
		restartCheck("wrong-network.invalid");
		assertEquals("the default host answers: a developer system", "[ip:127.0.0.1, restart]", aResults.toString());
		assertTrue(SessionHandler.sIsDeveloperSystem);
		assertEquals("dev", SessionHandler.sOperator);
		assertEquals("http://127.0.0.1:8080/%s", SessionHandler.sUrlFmt);
		// The first app-data request sent the supervisor field in its data parameter.
		assertEquals("{\"supervisor\":\"app\"}", server.getRequests(PortalServer.PATH_APP_DATA).get(0).get("data"));

		// With the server stopped, the check fails and the restart check asks for no restart,
		// clearing the developer flag.
		PortalServer.stop();
		check("wrong-network.invalid");
		restartCheck("wrong-network.invalid");
		assertEquals("failed on the default host: no restart", "[ip:127.0.0.1, restart, failed]", aResults.toString());
		assertFalse(SessionHandler.sIsDeveloperSystem);
	}

	private void check(final String name) throws Exception
	{
		setCheckName(name);
		// The size before the check is noted so the wait counts only this check's result.
		final int n = aResults.size();
		runCheck(aResults);
		assertTrue(aHost.runUntil(() -> aResults.size() > n, 20000));
	}

	private void restartCheck(final String name) throws Exception
	{
		setCheckName(name);
		SessionHandler.doRestartRequiredCheck(() -> aResults.add("restart"));
		// one more check on the same thread: when it answers, the restart check has decided
		final List<String> done = new ArrayList<>();
		runCheck(done);
		assertTrue(aHost.runUntil(() -> !done.isEmpty(), 20000));
	}

	private static void runCheck(final List<String> results)
	{
		SessionHandler.doEnvironmentCheck(new SessionHandler.EnvironmentCheckListener()
		{
			@Override
			public void onEnvironmentCheckSuccess(final String ip)
			{
				results.add("ip:" + ip);
			}

			@Override
			public void onEnvironmentCheckFailed(final String message)
			{
				results.add("failed");
			}
		});
	}

	private static void setCheckName(final String name) throws Exception
	{
		final Field field = SessionHandler.class.getDeclaredField("sUrlEnvironmentCheck");
		field.setAccessible(true);
		// A null target is used because the field is static.
		field.set(null, name);
	}
}
