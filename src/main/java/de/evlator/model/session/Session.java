/*
 * Holds app-wide static session state: the operator, language sets, texts, flap info and its
 * observers, and settings that other code reads. initialize stores the application context and
 * starts SessionHandler and WatchItemManager once. Language lookups pick the set that matches the
 * app language, fall back to "en" and then to the first set. The string, start page, flag and menu
 * helpers all go through that choice.
 */
package de.evlator.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.bahn_base.app.Application;
import de.evlator.data.BaseObject;
import de.evlator.data.FlapInfo;
import de.evlator.data.LanguageSet;
import de.evlator.data.MainMenu;
import de.evlator.data.MenuItemLanguage;
import de.evlator.data.Operator;
import de.evlator.player_library.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class Session {
	private static final String TAG = "Session";

	private static final int FLAG_INITIALIZED = 1;
	static Context sContext;
	private static volatile int sFlags;

	@Nullable
	public static Operator sOperator;
	@NonNull
	public static ArrayList<LanguageSet> sLanguageSets = new ArrayList<>();
	@NonNull
	public static TreeMap<String, String> sTexts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public static String sImagePath;

	public static String sAdditionalHeader;
	public static String sINetUrl;
	public static boolean sShowEmergencyCall;
	@Nullable
	public static FlapInfo sFlapInfo;

	/**
	 * Change notifications must come from the main thread; a call from any other thread throws
	 * IllegalStateException before any observer is called.
	 */
	public static DataSetObservable sFlapInfoObservable = new DataSetObservable() {
		@Override
		public void notifyChanged() {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				throw new IllegalStateException();
			}
			super.notifyChanged();
		}
	};

	public static DataSetObservable sAlarmItemObservable = new DataSetObservable() {
		@Override
		public void notifyChanged() {
			super.notifyChanged();
		}
	};

	public static long sLastModified = -1;

	private Session() {
		//
	}

	/**
	 * SessionHandler is initialized before WatchItemManager, and the flag is set last. If either
	 * call throws, the flag stays unset and the next call tries again.
	 */
	@MainThread
	public static void initialize(@NonNull final Context context){
		if ((sFlags & FLAG_INITIALIZED) == 0) {
			// initialize the context
			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

			// initialize the session handler
			SessionHandler.initialize(context);

			// initialize the watching manager
			WatchItemManager.initialize(context, true);

			// mark initialized
			sFlags |= FLAG_INITIALIZED;
		}
	}

	/**
	 * Calls onChanged right after registering, so the observer sees the current flap info at once.
	 * DataSetObservable throws IllegalArgumentException for null and IllegalStateException for a
	 * repeat registration. Both are logged, and no immediate callback happens.
	 */
	public static void addFlapInfoDataObserver(final DataSetObserver o) {
		try {
			sFlapInfoObservable.registerObserver(o);
			o.onChanged();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "FlapInfoObserver is NULL");
		} catch (IllegalStateException e) {
			Log.e(TAG, "FlapInfoObserver already added, observer: "+o.toString());
		}
	}

	/**
	 * Matches the code exactly, case included; returns null when no set matches or the list is
	 * empty.
	 */
	@Nullable
	public static LanguageSet getLanguageSetForLanguage(@NonNull final String sLanguage){
		if(sLanguageSets.size() > 0){
			for(LanguageSet lSet : sLanguageSets){
				if(lSet.getLanguageCode().equals(sLanguage)){
					return lSet;
				}
			}
		}
		return null;
	}

	@Nullable
	public static LanguageSet getCurrentLanguageSet(@NonNull final Context context) {
		LanguageSet langSet = null;
		final String sLang = Application.getLanguage(context);
		for (LanguageSet l : sLanguageSets) {
			if (l.getLanguageCode().equals(sLang)) {
				langSet = l;
				break;
			}
		}

		if (langSet == null) {
			for (LanguageSet l : sLanguageSets) {
				if (l.getLanguageCode().equals("en")) {
					langSet = l;
					break;
				}
			}

			if (langSet == null) {
				for (LanguageSet l : sLanguageSets) {
					langSet = l;
					break;
				}
			}
		}

		return langSet;
	}

	@Nullable
	public static String getStartPage(@NonNull final Context context) {
		final LanguageSet set = getCurrentLanguageSet(context);
		return set != null ? set.getStartPage() : null;
	}

	@NonNull
	public static String getLocalizedString(@NonNull final Context context, @NonNull final String key) {
		final LanguageSet set = getCurrentLanguageSet(context);
		// Falls back to the key itself when no language set exists.
		return set != null ? set.getStringByKey(key) : key;
	}

	/**
	 * Searches the current set's "language" menu for the child whose alias equals the set's code,
	 * ignoring case, and returns that child's active image name. The matching child is cast to
	 * MenuItemLanguage.
	 */
	@Nullable
	public static String getCurrentLanguageFlag(@NonNull final  Context context){
		String returnString = null;
		LanguageSet lSet = getCurrentLanguageSet(context);
		if(lSet != null){
			String locale = lSet.getLanguageCode();
			MainMenu menuEntry = lSet.getMenuEntryByType("language");
			if(menuEntry != null){
				final ArrayList<BaseObject> menuChildren = menuEntry.getChildren();
				if(menuChildren.size() > 0){
					for(BaseObject child : menuChildren){
						if(locale.equalsIgnoreCase(child.getAlias())){
							returnString = ((MenuItemLanguage) child).getImageNameActive();
							break;
						}
					}
				}
			}
		}
		return returnString;
	}

	public static void finalizeLanguageSets(@NonNull final Context context) {
		if(sLanguageSets.size() > 0){
			for(LanguageSet lSet : sLanguageSets){
				lSet.finalizeMe();
			}
		}
	}

	public static boolean showFlags() {
		// False when no operator is loaded.
		return sOperator != null && sOperator.showFlags();
	}

	/**
	 * Two-step lookup: the key is first translated through the current set's strings, and that
	 * text is then used as the menu key.
	 */
	public static String getMenuEntryByLabelKey(Context context, String key){
		final LanguageSet lSet = getCurrentLanguageSet(context);
		return lSet != null ? lSet.getMenuEntryByKey(lSet.getStringByKey(key)) : null;
	}
}
