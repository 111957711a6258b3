package de.evlator.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.AlarmButtonFragment;
import de.evlator.bahn_base.app.LoginFragment;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.model.AnimatedExpandableListViewAdapter;
import de.evlator.stubs.host.AppHost;

/**
 * The main screen as a user meets it: drawer entries by their label, the imprint page's login.
 */
final class Screens
{
	static final String USER = "YOUR_USERNAME";
	static final String PASSWORD = "YOUR_PASSWORD";

	private Screens()
	{
	}

	/** Taps the first top-level drawer entry with this label, as the list does for a tapped row. */
	static void tapDrawer(final AppHost host, final String label)
	{
		final ExpandableListView menu = host.current().findViewById(R.id.drawer_menu);
		for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
		{
			if (label.equals(label(menu, i)))
			{
				menu.performItemClick(null, menu.getHeaderViewsCount() + menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
				host.runFor(500);
				return;
			}
		}
		throw new AssertionError("no drawer entry " + label);
	}

	/** How many top-level drawer entries carry this label. */
	static int countDrawer(final AppHost host, final String label)
	{
		final ExpandableListView menu = host.current().findViewById(R.id.drawer_menu);
		int n = 0;
		for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
		{
			n += label.equals(label(menu, i)) ? 1 : 0;
		}
		return n;
	}

	private static String label(final ExpandableListView menu, final int group)
	{
		final AnimatedExpandableListViewAdapter.GroupItem item = (AnimatedExpandableListViewAdapter.GroupItem) menu.getExpandableListAdapter().getGroup(group);
		return item.item == null ? null : item.item.getLabel();
	}

	/** Opens the imprint page from the drawer and taps its login button, which must show there. */
	static void tapImprintLogin(final AppHost host)
	{
		tapDrawer(host, "Imprint");
		final View button = host.current().findViewById(R.id.btn_ble_login);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		host.runFor(500);
	}

	/** Types the credentials into the shown login form and taps its login button. */
	static void login(final AppHost host, final String user, final String password)
	{
		final LoginFragment login = (LoginFragment) main(host).getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
		assertNotNull("no login form", login);
		((EditText) login.getView().findViewById(R.id.abc_edittext_1)).setText(user);
		((EditText) login.getView().findViewById(R.id.abc_edittext_2)).setText(password);
		login.getView().findViewById(R.id.loginBtn).performClick();
		host.runFor(500);
	}

	/** The conductor's way to the alarm-button screen: imprint page, login. */
	static AlarmButtonFragment openAlarmButtonScreen(final AppHost host)
	{
		tapImprintLogin(host);
		login(host, USER, PASSWORD);
		return alarmButtonScreen(host);
	}

	/** The alarm-button screen when it is the one in front, else null. */
	static AlarmButtonFragment alarmButtonScreen(final AppHost host)
	{
		final Object front = main(host).getSupportFragmentManager().findFragmentById(R.id.content_main);
		return front instanceof AlarmButtonFragment ? (AlarmButtonFragment) front : null;
	}

	static MainActivity main(final AppHost host)
	{
		return (MainActivity) host.current();
	}
}
