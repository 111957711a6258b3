/*
 * Parses a language-flag response into a synthetic "Language" main-menu entry whose children are
 * one MenuItemLanguage per usable flag, plus an optional image path. Callers read getMenuEntry and
 * getImagePath after the task has run. Bad individual flags are logged and skipped, while a
 * missing or malformed flags array fails the whole task.
 */
package de.evlator.model.session;

import android.support.annotation.Nullable;

import de.evlator.data.BaseObject;
import de.evlator.data.MainMenu;
import de.evlator.data.MenuItemLanguage;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.util.Log;
import de.evlator.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskLanguageSwitcher extends HttpClientTask
{
	private static final String PROP_TITLE          = "title";
	private static final String PROP_FLAGS          = "flags";
	private static final String PROP_LANGUAGE_CODE  = "tag";
	private static final String PROP_IMAGE          = "image";
	private static final String PROP_IMAGE_ACTIVE   = "active";
	private static final String PROP_IMAGE_INACTIVE = "inactive";
	private static final String PROP_IMAGE_PATH     = "imagePath";

	private String outImagePath;
	private MainMenu outMenuEntry;
	private String outMessage;


	public TaskLanguageSwitcher()
	{
	}


	@Nullable
	public String getMessage()
	{
		return outMessage;
	}


	@Nullable
	public String getImagePath()
	{
		return outImagePath;
	}


	@Nullable
	public MainMenu getMenuEntry()
	{
		return outMenuEntry;
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String content = StreamUtil.getContent(pIS);
			final JSONObject json = new JSONObject(content);
			outImagePath = JSONUtils.getStringOrNull(json, PROP_IMAGE_PATH);

			MainMenu tmpMainMenu = null;
			// getJSONArray throws when "flags" is missing or is not an array, which jumps to the
			// outer catch and leaves outMenuEntry unchanged.
			final JSONArray flags = json.getJSONArray(PROP_FLAGS);

			// Erzeugen der Mainmenü-Übersicht
			if (flags.length() > 0)
			{
				// MainMenu grundlegend erzeugen
				final JSONObject fakeId = new JSONObject();
				// The menu entry has no server JSON of its own, so a minimal object with label,
				// alias and type is built in order to reuse MainMenu.fromJSONObject.
				fakeId.put("label", "Language");
				fakeId.put("alias", null);
				fakeId.put("type", "language");
				tmpMainMenu = MainMenu.fromJSONObject(fakeId); // das sollte gehen

				// MainMenu Liste vorbereiten und in das neue Obj packen
				final ArrayList<BaseObject> allLanguageItems = new ArrayList<BaseObject>();
				for (int i = 0, n = flags.length(); i < n; i++)
				{
					try
					{
						final JSONObject item;
						// Empty flag objects are skipped. A non-object entry throws and is caught
						// below without stopping the loop.
						if ((item = flags.getJSONObject(i)).length() > 0)
						{
							final String alias, label;
							String imagePathActive, imagePathInactive;
							alias = JSONUtils.getStringOrNull(item, PROP_LANGUAGE_CODE);
							label = JSONUtils.getStringOrNull(item, PROP_TITLE);
							try
							{
								// The image object is optional: without it both image paths become
								// null, but the language is still added.
								final JSONObject image = item.getJSONObject(PROP_IMAGE);
								imagePathActive = JSONUtils.getStringOrNull(image, PROP_IMAGE_ACTIVE);
								imagePathInactive = JSONUtils.getStringOrNull(image, PROP_IMAGE_INACTIVE);
							}
							catch (final JSONException e)
							{
								Log.w(this, "No image object found");
								imagePathActive = imagePathInactive = null;
							}

							// Both the language tag and the title are required, and a flag missing
							// either one is dropped.
							if (alias != null && label != null)
							{
								final MenuItemLanguage menuItemLanguage = new MenuItemLanguage(label, alias, "language", imagePathActive, imagePathInactive);
								allLanguageItems.add(menuItemLanguage);
							}
						}
					}
					catch (final JSONException jsonException)
					{
						Log.e(this, "Error cannot parse language flag data to json object, e: " + jsonException);
					}

				}
				// This can set an empty list when every flag was skipped.
				tmpMainMenu.setChildren(allLanguageItems);
			}
			else
			{
				Log.e(this, "No Flag data found");
			}
			// Null when the flags array was empty.
			outMenuEntry = tmpMainMenu; // MainMenu für Menükonstruktion
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}
