/*
 * Parses the app data JSON from an HTTP response into an operator, settings and language sets, and
 * keeps them in fields for session code to read after the task ends. onProcess reads the whole
 * stream, hashes it and walks the top-level keys. Known property names fill the out fields; every
 * other key is tried as a language set named by that key. Invalid JSON marks the task
 * FailureProcessing and leaves the stored MD5 untouched.
 */
package de.evlator.model.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import de.evlator.data.LanguageSet;
import de.evlator.data.Operator;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;
import de.evlator.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAppData extends HttpClientTask {

	/**
	 * Holds only sets whose menu has at least one main, footer or header entry, in key iteration
	 * order.
	 */
	@NonNull
	private ArrayList<LanguageSet> aLanguageSets = new ArrayList<>();
	private Operator outOperator;
	/**
	 * Stays 0, not -1, when the modified key is absent.
	 */
	private long outModified;

	private String outMessage;
	private String outINETUrl;
	private boolean outEmergencyCall;
	private String outAdditionalHeader;
	@Nullable
	@Size(min = 1)
	private String outPiwikUrl;
	private int outPiwikSiteId;

	private static final String PROP_EMERGENCY_CALL    = "emergencyCall";
	private static final String PROP_SUPERVISOR        = "supervisor";
	private static final String PROP_OPERATOR_DETAILS  = "operatorDetails";
	private static final String PROP_INET              = "hotsplots";
	private static final String PROP_MODIFIED          = "modified";
	private static final String PROP_ADDITIONAL_HEADER = "additionalHeader";
	private static final String PROP_PIWIK_ID          = "piwik";
	private static final String PROP_PIWIK_URL         = "piwikUrl";

	@Override
	public void onProcess(final InputStream inputStream) throws IOException {
		try {
			final String content = StreamUtil.getContent(inputStream);

			// The hash covers the raw text before parsing, so an identical response gives an
			// identical value.
			final String dataMD5 = Helper.md5str(content);

			final JSONObject jo = new JSONObject(content);
			if (jo.length() > 0) {
				final Iterator<String> keys = jo.keys();
				String key;
				while (keys.hasNext()) {
					key = keys.next();
					// Each property is read only when its key is present, so a missing one keeps
					// its field default: false, null or 0.
					if (key.equals(PROP_EMERGENCY_CALL)) {
						outEmergencyCall = JSONUtils.getBoolean(jo, PROP_EMERGENCY_CALL, true);
					} else if (key.equals(PROP_SUPERVISOR)) {
						// ignored
					} else if (key.equals(PROP_OPERATOR_DETAILS)) {
						try {
							outOperator = Operator.fromJSONObject(jo.getJSONObject(key));
						} catch (final JSONException e) {
							Log.e(this, "Error parsing operator details");
						}
					} else if (key.equals(PROP_INET)) {
						outINETUrl = JSONUtils.getStringOrNull(jo, PROP_INET);
					} else if (key.equals(PROP_MODIFIED)) {
						outModified = JSONUtils.getLong(jo, PROP_MODIFIED, -1);
					} else if (key.equals(PROP_ADDITIONAL_HEADER)) {
						outAdditionalHeader = JSONUtils.getStringOrNull(jo, PROP_ADDITIONAL_HEADER);
					} else if (key.equals(PROP_PIWIK_ID)) {
						outPiwikSiteId = JSONUtils.getInt(jo, PROP_PIWIK_ID, 0);
					} else if (key.equals(PROP_PIWIK_URL)) {
						outPiwikUrl = JSONUtils.getString(jo, PROP_PIWIK_URL);
					} else {
						// A key whose value is not an object makes getJSONObject throw
						// JSONException, and that key is skipped.
						try {
							final LanguageSet set = LanguageSet.fromJSONObjectNoThrow(jo.getJSONObject(key), key);
							if (set != null && set.getMenu() != null
									&& (set.getMenu().getMainMenus().size() > 0 || set.getMenu().getFooter().size() > 0 || set.getMenu().getHeader().size() > 0)) {
								aLanguageSets.add(set);
							}
						} catch (JSONException ignore) {
						}
					}
				}
			}

			// Reached only when the text parsed as a JSON object, so a failed parse never updates
			// the stored MD5.
			SessionHandler.setLastAppDataMD5(dataMD5);

		} catch (final JSONException e) {
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}

	@Nullable
	public String getMessage() {
		return outMessage;
	}

	/**
	 * Returns the list that onProcess filled.
	 */
	@NonNull ArrayList<LanguageSet> getLanguageSets() { return aLanguageSets; }

	public boolean hasLanguages() { return aLanguageSets.size() > 0; }

	@Nullable
	Operator getOperator() { return outOperator; }

	public long getModified() { return outModified; }

	@Nullable
	String getINETUrl() { return outINETUrl; }

	boolean getEmergencyCall() { return outEmergencyCall; }

	@Nullable
	String getAdditionalHeader() {
		return outAdditionalHeader;
	}

	@Nullable
	@Size(min = 1)
	String getPiwikUrl() {
		return outPiwikUrl;
	}

	int getPiwikSiteId() {
		return outPiwikSiteId;
	}
}
