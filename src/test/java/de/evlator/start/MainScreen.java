/*
 * Reads the main activity's drawer as a list of strings: a group view is built from the drawer's
 * expandable adapter for each group, and the visible TextViews inside it are joined in depth-first
 * order.
 */
package de.evlator.start;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.evlator.bahn_base.R;

/**
 * What the main screen's drawer shows.
 */
final class MainScreen
{
	private MainScreen()
	{
	}

	/**
	 * The texts of the drawer's rows, top to bottom.
	 */
	static List<String> drawer(final Activity main)
	{
		final ExpandableListView menu = main.findViewById(R.id.drawer_menu);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
		{
			rows.add(text(menu.getExpandableListAdapter().getGroupView(i, false, null, menu)).trim());
		}
		return rows;
	}

	/**
	 * A visible TextView gives its text plus a space and a hidden one gives nothing; a ViewGroup
	 * joins its children in order. For example, visible "A" and "B" give "A B ", which drawer
	 * trims to "A B".
	 */
	private static String text(final View view)
	{
		if (view instanceof TextView)
		{
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			sb.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
