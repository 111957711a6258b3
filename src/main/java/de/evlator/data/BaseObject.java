/*
 * Holds one menu entry (label, alias, type, URL and image path), built either from explicit values
 * or from a JSON object. The JSON constructor requires label and type and reads alias, url and
 * imagePath as optional; the two start-page types get both URL and alias forced to "/".
 * fromJSONObjectNoThrow logs any failure and returns null, and getIconFile resolves the image path
 * through FileManager, giving null when the path is rejected or the lookup throws.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;
import de.evlator.utils.JSONUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseObject implements Serializable {

	// keys
	public static final String PROP_LABEL		= "label";
	public static final String PROP_TYPE		= "type";
	public static final String PROP_ALIAS		= "alias";
	public static final String PROP_URL			= "url";
	private static final String PROP_IMAGE_PATH	= "imagePath";

	// constants
	public final static String TYPE_LANGUAGE			= "language";
	public final static String TYPE_CONTACT				= "contact";
	public final static String TYPE_EMERGENCY_CALL		= "emergencyCall";
	public final static String TYPE_INTERNET			= "internet";
	public final static String TYPE_START_PAGE			= "startpage";
	public final static String TYPE_START_PAGE_V2		= "startpagev2";

	private final static String TAG = "BaseObject";

	protected String	aLabel;
	private String		aAlias;
	private String		aType;
	private String		aUrl;
	private String		aImagePath;

	/**
	 * URL and image path stay null for objects built this way.
	 */
	public BaseObject(@NonNull final String label, @Nullable final String alias, @NonNull final String type) {
		aLabel = label;
		aAlias = alias;
		aType = type;  
	}

	/**
	 * Create new instance from a JSON object
	 */
	protected BaseObject(@NonNull final JSONObject value) throws JSONException {
		// read data from JSON
		aLabel 		= value.getString(PROP_LABEL);
		aType		= value.getString(PROP_TYPE);

		aAlias 		= JSONUtils.getStringOrNull(value, PROP_ALIAS);
		// Start-page entries ignore the JSON alias and url, so an entry parsed here always has
		// alias and URL "/", which LanguageSet.getStartPage then returns.
		if (aType.equals(TYPE_START_PAGE) || aType.equals(TYPE_START_PAGE_V2)) {
			aUrl = aAlias = "/";
		} else {
			aUrl = JSONUtils.getStringOrNull(value, PROP_URL);
		}

		aImagePath	= JSONUtils.getStringOrNull(value, PROP_IMAGE_PATH);
	}

	/**
	 * Create new instance from a JSON object
	 */
	public static @Nullable BaseObject fromJSONObject(@NonNull final JSONObject value) throws JSONException {
		// Throws JSONException when label or type is missing.
		return new BaseObject(value);
	}

	/**
	 * Create new instance from a JSON object, but catch any errors
	 */
	public static @Nullable BaseObject fromJSONObjectNoThrow(@NonNull final JSONObject value) {
		// Catches every Throwable, not only JSONException, and returns null after logging.
		BaseObject options = null;

		try {
			options = new BaseObject(value);
		} catch (Throwable e) {
			Log.e(TAG, "Error creating baseObject, error: " + e);
		}

		return options;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return aLabel;
	}

	/**
	 * sets the label
	 */
	public void setLabel(@NonNull final String newLabel) {
		aLabel = newLabel;
	}

	/**
	 * @return the alias
	 */
	public @Nullable String getAlias() {
		return aAlias;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return aType;
	}

	/**
	 * @return the Url
	 */
	public @Nullable String getUrl() {
		return aUrl;
	}

	/**
	 * Any exception from FileManager.getIconFile is swallowed and yields null.
	 */
	public @Nullable static File getImageFile(@NonNull final String filename) {
		File response = null;
		try {
			response = FileManager.getIconFile(filename);
		} catch (Throwable e) {
			// ignore... file = null
		}
		return response;
	}

	public @Nullable String getImagePath() {
		return aImagePath;
	}

	public @Nullable File getIconFile() {
		// The file is looked up only when Helper.ensureValidString accepts the stored path;
		// otherwise null.
		return Helper.ensureValidString(aImagePath) ? getImageFile(aImagePath) : null;
	}
}
