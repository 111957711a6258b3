/*
 * Tests the emergency call from the drawer entry through the question dialog, the HTTP request and
 * the confirmation dialog. It also covers the cases where no confirmation comes back: an open
 * screen then shows a failure dialog, while with no activity in front a notification and a toast
 * report the failure. The last two tests call Application's failure report under a notification
 * manager that keeps failing, and TaskECall's reply parsing directly. tearDown closes the AppHost
 * and stops any HttpServer that serverWithoutConfirmation started in place of PortalServer.
 */
package de.evlator.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Application;
import de.evlator.bahn_base.app.EmergencyCallFragment;
import de.evlator.model.session.TaskECall;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.testing.ShadowFailingNotificationManager;
import de.evlator.ui.dialog.AlarmQuestionDialog;
import de.evlator.ui.dialog.AlarmSendConfirmDialog;

/**
 * The emergency call (EmergencyCallFragment, AlarmQuestionDialog, SessionHandler with TaskECall,
 * AlarmSendConfirmDialog, Application's notification and toast).
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest
{
	/**
	 * Package-private text of a confirmed call, as it appears in the confirmation dialog's
	 * message.
	 */
	static final String SENT = "The emergency call has been sent. The train staff have been informed.";
	private static final String NOT_SENT = "The emergency call could not be sent. Please contact the train staff.";

	private AppHost host;
	/**
	 * Set only by serverWithoutConfirmation; otherwise it stays null and is skipped on teardown.
	 */
	private HttpServer otherServer;

	@After
	public void tearDown()
	{
		if (host != null)
		{
			host.close();
		}
		if (otherServer != null)
		{
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			otherServer.stop(0);
		}
	}

	@Test
	public void drawerEntryAsksSendsAndConfirmsThenCloses() throws Exception
	{
		host = Apps.startToMainScreen();
		final PortalServer server = Apps.server();
		Screens.tapDrawer(host, "Emergency call");
		final EmergencyCallFragment screen = emergencyScreen();
		assertNotNull(screen);
		assertEquals("Do you need help?", text(screen.getView().findViewById(R.id.ecall_text_question)));
		assertEquals("Please stay in your seat.", text(screen.getView().findViewById(R.id.ecall_label_warning_02)));

		// The alarm button only asks first. Nothing is sent until the question dialog's yes button
		// is tapped.
		screen.getView().findViewById(R.id.btn_alarm).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmQuestionDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_yes).performClick();
		// The call is sent while host.runUntil keeps the app running, until the confirmation
		// dialog is the latest dialog or 10000 runs out.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlarmSendConfirmDialog, 10000));
		// The server has recorded exactly one emergency call for this single yes.
		assertEquals(1, server.getEmergencyCalls().size());
		assertEquals(SENT, text(ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_message)));

		// The maybe button closes the dialog. After a confirmed call the emergency screen goes
		// away as well.
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_maybe).performClick();
		host.runFor(500);
		assertNull(emergencyScreen());
	}

	@Test
	public void noSendsNothingAndAnUnconfirmedCallIsReportedAsFailedOnTheOpenScreen() throws Exception
	{
		host = Apps.startToMainScreen();
		// From here on every request gets fileWritten false as its reply, and only emergency-call
		// requests are counted.
		final AtomicInteger calls = serverWithoutConfirmation();
		Screens.tapDrawer(host, "Emergency call");
		emergencyScreen().getView().findViewById(R.id.btn_alarm).performClick();
		// Answering no must send nothing: the counter is still 0 after a second of running.
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_no).performClick();
		host.runFor(1000);
		assertEquals(0, calls.get());

		emergencyScreen().getView().findViewById(R.id.btn_alarm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_yes).performClick();
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlarmSendConfirmDialog, 10000));
		assertEquals(1, calls.get());
		// The server was reached once, but without fileWritten true in its reply the call counts
		// as not sent.
		assertEquals(NOT_SENT, text(ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_message)));
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_maybe).performClick();
		host.runFor(500);
		// Unlike a confirmed call, a failed one leaves the emergency screen open.
		assertNotNull(emergencyScreen());
	}

	@Test
	public void callThatNeverReachesTheServerWithNoActivityInFrontIsReportedByNotificationAndToast() throws Exception
	{
		host = Apps.startToMainScreen();
		// Closing the host leaves no activity in front, and stopping PortalServer makes the
		// request fail outright.
		host.close();
		PortalServer.stop();
		((Application) RuntimeEnvironment.getApplication()).onButtonPressDetected();
		// Allows up to 20000 for the request to fail and the failure to be reported.
		assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		assertEquals(NOT_SENT, ShadowToast.getTextOfLatestToast());
		final Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(NOT_SENT, notification.extras.getString(Notification.EXTRA_TEXT));
		// No dialog appears, since no activity is in front to show it.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(shadows = ShadowFailingNotificationManager.class)
	public void notificationThatKeepsFailingIsGivenUpOnceLightsVibrationAndSoundAreDropped()
	{
		((Application) RuntimeEnvironment.getApplication()).onEmergencyCallFailed(null);
		// The toast still appears even when every attempt to post the notification fails.
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// sTries is the failing shadow's static count of posts, so 4 means it stopped after the
		// fourth attempt.
		assertEquals("all defaults, then without lights, vibration, sound", 4, ShadowFailingNotificationManager.sTries);
	}

	@Test
	public void replyCountsAsConfirmationOnlyWithFileWrittenTrue() throws Exception
	{
		// Only a JSON object with fileWritten true counts as success. A false value or a missing
		// key is a reply that parsed but did not confirm the call.
		assertTrue(process("{\"fileWritten\":true}").isSuccess());
		assertFalse(process("{\"fileWritten\":false}").isSuccess());
		assertFalse(process("{\"written\":true}").isSuccess());
		// Text that is not JSON fails in the processing step itself, which shows in the task's
		// state.
		final TaskECall malformed = process("fileWritten");
		assertFalse(malformed.isSuccess());
		assertEquals(HttpClientTaskState.FailureProcessing, malformed.getState());
	}

	private static TaskECall process(final String reply) throws Exception
	{
		// The reply bytes go straight into onProcess, with no HTTP involved.
		final TaskECall task = new TaskECall();
		task.onProcess(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
		return task;
	}

	/** Replaces the server stand-in by one that answers every request with {"fileWritten":false}. */
	private AtomicInteger serverWithoutConfirmation() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		// PortalServer is stopped first so that this server can bind the same host and port the
		// app sends to.
		PortalServer.stop();
		otherServer = HttpServer.create(new InetSocketAddress(PortalServer.HOST, PortalServer.PORT), 0);
		otherServer.createContext("/", exchange -> {
			// Only the emergency-call path is counted; any other request gets the same reply
			// without being counted.
			if (PortalServer.PATH_EMERGENCY_CALL.equals(exchange.getRequestURI().getPath()))
			{
				calls.incrementAndGet();
			}
			final byte[] body = "{\"fileWritten\":false}".getBytes(StandardCharsets.UTF_8);
			// Status 200 with the exact body length. The body must then be written and the
			// exchange closed to finish the reply.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		otherServer.start();
		return calls;
	}

	private EmergencyCallFragment emergencyScreen()
	{
		// Null once the emergency screen has left the fragment manager, which the tests use to
		// tell whether it closed.
		return (EmergencyCallFragment) Screens.main(host).getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.TAG);
	}

	private static String text(final Object view)
	{
		return ((TextView) view).getText().toString();
	}
}
