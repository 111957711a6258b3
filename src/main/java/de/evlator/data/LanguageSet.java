/*
 * Holds one language's menu and a case-insensitive map of translated texts, and resolves start
 * pages, menu aliases and display strings from them. The constructor only parses the "menus"
 * object; texts arrive later through setTexts, and finalizeMe then replaces each main menu and
 * child label with its translation, so texts must be set before finalizeMe for labels to change.
 * getStringByKey falls back from these texts to Session.sTexts and finally to the key itself.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.model.session.Session;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSet {
	// keys
	private final static String PROP_MENU = "menus";
	private final static String KEY_NOTIFICATION_MESSAGE = "PIT_NOTIFICATION_ARRIVAL_MESSAGE";

	// constants
	private final static String TAG = "LanguageSet";

	// members
	private Menu aMenu;
	private String aLanguageCode;
	/**
	 * The default map ignores case, so "title" and "TITLE" hit one entry; setTexts replaces it,
	 * and the supplied map's ordering applies from then on.
	 */
	@NonNull
	private TreeMap<String, String> aTexts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


	/**
	 * Create new instance from a JSON object
	 */
	private LanguageSet(@NonNull final JSONObject value, @NonNull final String language) throws JSONException {
		aLanguageCode = language;

		// Without a "menus" key aMenu stays null and every menu lookup returns null.
		if (value.has(PROP_MENU)) {
			aMenu = Menu.fromJSONObjectNoThrow(value.getJSONObject(PROP_MENU));
		}
	}

	/**
	 * Create new instance from a JSON object
	 */
	public static @Nullable LanguageSet fromJSONObject(@NonNull final JSONObject value,  @NonNull final String language) throws JSONException {
		return new LanguageSet(value, language);
	}


	/**
	 * Create new instance from a JSON object, but catch any errors
	 */
	public static @Nullable LanguageSet fromJSONObjectNoThrow(@NonNull final JSONObject value,  @NonNull final String language) {
		LanguageSet langSet = null;

		try {
			langSet = fromJSONObject(value, language);
		} catch (Throwable e) {
			Log.e(TAG, "Error creating LanguageSet, error: " + e);
		}

		return langSet;
	}

	public @Nullable Menu getMenu() {
		return aMenu;
	}

	public @NonNull String getLanguageCode() {
		return aLanguageCode;
	}

	/**
	 * Header entries are searched before main menus; the first entry of either start-page type
	 * wins and its alias is returned.
	 */
	public @Nullable String getStartPage() {
		if (aMenu != null) {
			// search startpage in header entry
			ArrayList<BaseObject> header = aMenu.getHeader();
			if (header.size() > 0) {
				for (final BaseObject entry : header) {
					if (entry.getType().equals(BaseObject.TYPE_START_PAGE) || entry.getType().equals(BaseObject.TYPE_START_PAGE_V2)) {
						return entry.getAlias();
					}
				}
			}

			// no entry found, search in main menu
			final ArrayList<MainMenu> entries = aMenu.getMainMenus();
			if (entries.size() > 0) {
				for (final MainMenu entry : entries) {
					if (entry.getType().equals(BaseObject.TYPE_START_PAGE) || entry.getType().equals(BaseObject.TYPE_START_PAGE_V2)) {
						return entry.getAlias();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the label of the startpage
	 */
	public @Nullable String getStartPageLabel() {
		if (aMenu != null) {
			// search startpage in header entry
			ArrayList<BaseObject> header = aMenu.getHeader();
			if (header.size() > 0) {
				for (final BaseObject entry : header) {
					if (entry.getType().equals(BaseObject.TYPE_START_PAGE) || entry.getType().equals(BaseObject.TYPE_START_PAGE_V2)) {
						return entry.getLabel();
					}
				}
			}

			// no entry found, search in main menu
			final ArrayList<MainMenu> entries = aMenu.getMainMenus();
			if (entries.size() > 0) {
				for (final MainMenu entry : entries) {
					if (entry.getType().equals(BaseObject.TYPE_START_PAGE) || entry.getType().equals(BaseObject.TYPE_START_PAGE_V2)) {
						return entry.getLabel();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Exact, case-sensitive label match, checking each main menu before its children. After
	 * finalizeMe the labels hold translations, so the key must then be the translated text.
	 */
	public String getMenuEntryByKey(final String key) {
		if (aMenu != null) {
			final ArrayList<MainMenu> mainMenus = aMenu.getMainMenus();
			if (mainMenus.size() > 0) {
				for (final MainMenu m : mainMenus) {
					final String label = m.getLabel();
					if (label.equals(key)) {
						return m.getAlias();
					}
					// perhaps it's a child
					final ArrayList<BaseObject> children = m.getChildren();
					if (children.size() > 0) {
						for (final BaseObject o : children) {
							if (o.getLabel().equals(key)) {
								return o.getAlias();
							}
						}
					}
				}
			}
		}

		return null;
	}


	/**
	 * Rewrites the arrival notification's placeholders in the given map itself so it suits
	 * String.format. Example: "at %@ in %i min" becomes "at %s in %d min".
	 */
	public void setTexts(TreeMap<String, String> texts) {
		aTexts = texts;

		if (aTexts != null && aTexts.size() > 0) {
			if (aTexts.containsKey(KEY_NOTIFICATION_MESSAGE)) {
				String toConvert = aTexts.get(KEY_NOTIFICATION_MESSAGE);
				if (Helper.ensureValidString(toConvert)) {
					toConvert = toConvert.replaceAll("%@", "%s");
					toConvert = toConvert.replaceAll("%i", "%d");
					aTexts.put(KEY_NOTIFICATION_MESSAGE, toConvert);
				}
			}
		}
	}

	/**
	 * Lookup order is this language's texts, then Session.sTexts, then the key. Example: a key
	 * "FOO" found in neither returns "FOO".
	 */
	public @NonNull String getStringByKey(@NonNull final String key) {
		String response = aTexts.get(key);

		if (response == null) {
			response = Session.sTexts.get(key);
		}

		if (response == null) {
			response = key;
		}

		return response;
	}

	/**
	 * The label is translated before the entry is added; with no menu the entry is dropped and an
	 * error logged.
	 */
	public void setLanguageData(@NonNull final MainMenu menu) {
		if (aMenu != null) {
			menu.setLabel(getStringByKey(menu.getLabel()));
			aMenu.addMainMenuEntry(menu);
		} else {
			Log.e(TAG, "Error cannot set language menu entry, missing menu data");
		}
	}

	public MainMenu getMenuEntryByType(@NonNull final String type) {
		return aMenu != null ? aMenu.getMenuEntryByType(type) : null;
	}

	/**
	 * Labels with no translation keep their text, since getStringByKey returns the key itself.
	 */
	public void finalizeMe() {
		if (aMenu != null) {
			final ArrayList<MainMenu> menus = aMenu.getMainMenus();

			if (menus.size() > 0) {
				for (MainMenu mainMenu : menus) {
					// get main menu label
					String label = getStringByKey(mainMenu.getLabel());
					if (label != null) {
						mainMenu.setLabel(label);
					}

					final ArrayList<BaseObject> childs = mainMenu.getChildren();
					if (childs.size() > 0) {
						for (BaseObject child : childs) {
							label = getStringByKey(child.getLabel());

							if (label != null) {
								child.setLabel(label);
							}
						}
					}
				}
			}
		}
	}
}
