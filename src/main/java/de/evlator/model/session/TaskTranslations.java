/*
 * Parses a response keyed by language code, each mapping text keys to strings, into aTexts. It
 * then pushes these texts into the shared Session.sLanguageSets, using English as the fallback for
 * languages the server did not send, and makes the English texts the session's global
 * Session.sTexts. Malformed languages or entries are logged and skipped.
 */
package de.evlator.model.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.data.LanguageSet;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskTranslations extends HttpClientTask
{
	private String outMessage;
	/**
	 * Maps each language code to that language's texts; getTextMap returns this same map, not a
	 * copy.
	 */
	@NonNull
	private HashMap<String, TreeMap<String, String>> aTexts = new HashMap<String, TreeMap<String, String>>();


	public TaskTranslations()
	{
	}


	@Nullable
	public String getMessage()
	{
		return outMessage;
	}


	@NonNull
	public HashMap<String, TreeMap<String, String>> getTextMap()
	{
		return aTexts;
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String content = StreamUtil.getContent(pIS);
			final JSONObject jsonAllLanguageObj = new JSONObject(content);
			if (jsonAllLanguageObj.length() > 0)
			{
				final Iterator<String> itAllLanguages = jsonAllLanguageObj.keys();
				while (itAllLanguages.hasNext()){
					try
					{
						final String languageCode = itAllLanguages.next();
						final JSONObject jsonLanguageObj = jsonAllLanguageObj.getJSONObject(languageCode);
						// Languages whose value is not an object throw and are skipped via the
						// catch below, and empty objects are ignored.
						if (jsonLanguageObj != null && jsonLanguageObj.length() > 0)
						{
							// Keys compare case-insensitively, so "Title" and "title" share one
							// entry and the later one wins.
							final TreeMap<String, String> treeMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

							final Iterator<String> iterator = jsonLanguageObj.keys();
							while (iterator.hasNext())
							{
								try
								{
									final String key = iterator.next();
									final String value = jsonLanguageObj.getString(key);
									// Only values that pass Helper.ensureValidString are stored.
									if (Helper.ensureValidString(value)){
										treeMap.put(key, value);
									}
								}
								catch (final JSONException e)
								{
									Log.e(this, e);
								}
							}
							aTexts.put(languageCode, treeMap);
						}
					}
					catch (final JSONException jsonException)
					{
						Log.e(this, jsonException);
					}
				}
			}

			if (aTexts.size() > 0)
			{
				// Nun die Session Sprachen mit Texten pflegen
				// TODO: Fallbacksprache (english?)
				TreeMap<String, String> fallbackTextMap = null;
				if (aTexts.containsKey("en")){
					fallbackTextMap = aTexts.get("en");
				}

				// Languages with neither their own texts nor an English fallback keep the texts
				// they already had.
				for (final LanguageSet languageSet : Session.sLanguageSets){

					if (aTexts.containsKey(languageSet.getLanguageCode())){
						// TODO: Hier vorher checken ob das die gleichen sind?
						languageSet.setTexts(aTexts.get(languageSet.getLanguageCode()));
					} else if (fallbackTextMap != null){
						// Wir haben keinen Text für diese Sprache, nehmen den Fallback (englisch)
						languageSet.setTexts(fallbackTextMap);
					}
				}

				// Without English in the response, Session.sTexts is left as it was.
				if (fallbackTextMap != null){
					Session.sTexts = fallbackTextMap;
				}
			}
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}
