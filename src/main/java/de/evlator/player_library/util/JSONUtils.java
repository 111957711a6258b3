package de.evlator.player_library.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient JSON conversions. Overloads taking a default never throw on a bad type, while those
 * without one throw JSONException.
 */
public class JSONUtils {

	private JSONUtils() {

	}

	/**
	 * Tries to to get a JSON value as long. If the value is not present or could not be converted to a long, <code>pDefault</code> will be
	 * returned otherwise the long value is returned.
	 * 
	 * @param pJSON
	 *            The JSON data structure
	 * @param pName
	 *            A name underwhich the value can be retrieved
	 * @param pDefault
	 *            The default value to return if the value could not be retrived or converteded
	 * @return Either the retrieved value or a default value
	 */
	public static long getLong(final JSONObject pJSON, final String pName, final long pDefault) {
		// has() is true for an explicit JSON null as well. toLong maps JSONObject.NULL to
		// pDefault.
		if (pJSON.has(pName)) {
			try {
				return toLong(pJSON.get(pName), pDefault);
			} catch (final JSONException lEx) {
				return pDefault;
			}
		}

		return pDefault;
	}

	/**
	 * Tries to convert the given <code>pValue</code> value into a long type. If the value could not be converted, the <code>pDefault</code>
	 * value will be returned.
	 * 
	 * @param pValue
	 *            The value to convert
	 * @param pDefault
	 *            The default value to return if the value could not be converted
	 * @return The converted value or the default value
	 */
	public static long toLong(final Object pValue, final long pDefault) {
		long lReturn = pDefault;

		// JSONObject.NULL is treated like a missing value.
		if ((pValue != null) && (pValue != JSONObject.NULL)) {
			if (pValue instanceof String) {
				try {
					// Strings are not trimmed and must be integral: "12.5" and " 7" both give
					// pDefault.
					lReturn = Long.parseLong((String) pValue);
				} catch (final NumberFormatException lEx) {
					lReturn = pDefault;
				}
			} else if (long.class.isAssignableFrom(pValue.getClass())) {
				lReturn = long.class.cast(pValue).longValue();
			} else if (Long.class.isAssignableFrom(pValue.getClass())) {
				lReturn = Long.class.cast(pValue).longValue();
			} else if (pValue instanceof Number) {
				// Other numbers are truncated, so Double 12.9 gives 12.
				lReturn = ((Number) pValue).longValue();
			} else {
				lReturn = pDefault;
			}
		}

		return lReturn;
	}

	/**
	 * JSONObject.get throws JSONException when the name is absent.
	 */
	public static long toLong(final JSONObject pJSON, final String pName) throws JSONException {
		final Object lValue = pJSON.get(pName);
		return toLong(lValue);
	}

	/**
	 * Unlike the defaulting overload, JSONObject.NULL gets past the null check here and ends in
	 * "value is not convertable".
	 */
	public static long toLong(final Object pValue) throws JSONException {
		if (pValue == null) {
			throw new JSONException("value is null");
		}

		if (pValue instanceof String) {
			try {
				return Long.parseLong((String) pValue);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		} else if (long.class.isAssignableFrom(pValue.getClass())) {
			return long.class.cast(pValue).longValue();
		} else if (Long.class.isAssignableFrom(pValue.getClass())) {
			return Long.class.cast(pValue).longValue();
		} else if (pValue instanceof Number) {
			return ((Number) pValue).longValue();
		} else {
			throw new JSONException("value is not convertable");
		}
	}

	public static int toInt(final JSONObject pJSON, final String pName) throws JSONException {
		final Object lValue = pJSON.get(pName);
		return toInt(lValue);
	}

	public static int getInt(final JSONObject pJSON, final String pName, final int pDefault) {
		if (pJSON.has(pName)) {
			try {
				return toInt(pJSON.get(pName), pDefault);
			} catch (final JSONException lEx) {
				return pDefault;
			}
		}

		return pDefault;
	}

	/**
	 * Negative or out-of-range indexes return pDefault without touching the array.
	 */
	public static int getInt(final JSONArray pJSON, final int pIndex, final int pDefault) {
		if ((pIndex >= 0) && (pJSON.length() > pIndex)) {
			try {
				// Uses the throwing toInt, so a null entry (JSONObject.NULL) ends in the catch and
				// gives pDefault.
				return toInt(pJSON.opt(pIndex));
			} catch (final JSONException lEx) {
				return pDefault;
			}
		}

		return pDefault;
	}

	public static int toInt(final Object pValue, final int pDefault) {
		int lReturn = pDefault;

		if ((pValue != null) && (pValue != JSONObject.NULL)) {
			if (pValue instanceof String) {
				try {
					lReturn = Integer.parseInt((String) pValue);
				} catch (final NumberFormatException lEx) {
					lReturn = pDefault;
				}
			} else if (int.class.isAssignableFrom(pValue.getClass())) {
				lReturn = int.class.cast(pValue).intValue();
			} else if (Integer.class.isAssignableFrom(pValue.getClass())) {
				lReturn = Integer.class.cast(pValue).intValue();
			} else if (pValue instanceof Number) {
				// Narrowing keeps the low 32 bits: Long 4294967297 becomes 1.
				lReturn = ((Number) pValue).intValue();
			} else {
				lReturn = pDefault;
			}
		}

		return lReturn;
	}

	public static int toInt(final Object pValue) throws JSONException {
		if (pValue == null) {
			throw new JSONException("value is null");
		}

		if (pValue instanceof String) {
			try {
				return Integer.parseInt((String) pValue);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		} else if (int.class.isAssignableFrom(pValue.getClass())) {
			return int.class.cast(pValue).intValue();
		} else if (Integer.class.isAssignableFrom(pValue.getClass())) {
			return Integer.class.cast(pValue).intValue();
		} else if (pValue instanceof Number) {
			return ((Number) pValue).intValue();
		} else {
			throw new JSONException("value is not convertable");
		}
	}

	public static short toShort(final Object pValue) throws JSONException {
		if (pValue == null) {
			throw new JSONException("value is null");
		}

		if (pValue instanceof String) {
			try {
				return Short.parseShort((String) pValue);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		} else if (short.class.isAssignableFrom(pValue.getClass())) {
			return short.class.cast(pValue).shortValue();
		} else if (Short.class.isAssignableFrom(pValue.getClass())) {
			return Short.class.cast(pValue).shortValue();
		} else if (pValue instanceof Number) {
			// Narrowing keeps the low 16 bits: Integer 70000 becomes 4464.
			return ((Number) pValue).shortValue();
		} else {
			throw new JSONException("value is not convertable");
		}
	}

	public static short toShort(final Object pValue, final short pDefault) {
		short lReturn = pDefault;

		if ((pValue != null) && (pValue != JSONObject.NULL)) {
			if (pValue instanceof String) {
				try {
					lReturn = Short.parseShort((String) pValue);
				} catch (final NumberFormatException lEx) {
					lReturn = pDefault;
				}
			} else if (short.class.isAssignableFrom(pValue.getClass())) {
				lReturn = short.class.cast(pValue).shortValue();
			} else if (Short.class.isAssignableFrom(pValue.getClass())) {
				lReturn = Short.class.cast(pValue).shortValue();
			} else if (pValue instanceof Number) {
				lReturn = ((Number) pValue).shortValue();
			} else {
				lReturn = pDefault;
			}
		}

		return lReturn;
	}

	/**
	 * Tries to retrieve a string representation of an object. If the object is <code>null</code> an {@link JSONException} is thrown.
	 * 
	 * @param pValue
	 *            The object to string
	 * @return The string representation of the given object
	 * @throws JSONException
	 *             If the object is <code>null</code>
	 */
	public static String toNotNullString(final Object pValue) throws JSONException {
		if (pValue == null) {
			throw new JSONException("value is null");
		}

		if (pValue instanceof String) {
			return (String) pValue;
		}

		// Any non-null object is accepted, so Integer 5 gives "5" and JSONObject.NULL gives
		// "null".
		return pValue.toString();
	}

	public static Object getValueOrNull(final JSONObject pJSON, final String pName) {
		// Returns null for an absent key.
		return pJSON.has(pName) ? Helper.selectNot(JSONObject.NULL, pJSON.opt(pName)) : null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getStringOrNull(JsonReader pJSON) throws IOException {
		// Numbers come back as their literal text, and an empty string or JSON null gives null. A
		// null is consumed, while arrays and objects throw without consuming.
		switch (pJSON.peek()) {
		case BOOLEAN:
			return String.valueOf(pJSON.nextBoolean());

		case NUMBER:
			return pJSON.nextString();

		case NULL:
			pJSON.skipValue();
			return null;

		case STRING:
			final String lString = pJSON.nextString();

			if ((lString == null) || (lString.length() == 0)) {
				return null;
			}

			return lString;

		default:
			throw new IllegalStateException();
		}
	}

	public static String optString(final JSONObject pJSON, final String pName) {
		return _getStringOrNull(getValueOrNull(pJSON, pName));
	}

	/**
	 * Only String values come through, so numbers and booleans give null, unlike the JsonReader
	 * overload.
	 */
	public static String getStringOrNull(final JSONObject pJSON, final String pName) {
		return _getStringOrNull(getValueOrNull(pJSON, pName));
	}

	private static String _getStringOrNull(final Object pValue) {
		if (pValue instanceof String) {
			return (String) pValue;
		}

		return null;
	}

	/**
	 * Missing, null or unconvertible values all give false.
	 */
	public static boolean optBoolean(final JSONObject pJSON, final String pName) {
		final Object lValue = getValueOrNull(pJSON, pName);

		if (lValue != null) {
			try {
				return toBoolean(lValue);
			} catch (final JSONException lEx) {
				return false;
			}
		}

		return false;
	}

	/**
	 * "true" and "false" match in any case. Other strings must be integers, with anything but 0
	 * true, so "2" gives true and "0.5" throws. Numbers go through intValue, so 0.5 is false.
	 */
	public static boolean toBoolean(final Object pSource) throws JSONException {
		if (pSource instanceof Boolean) {
			return ((Boolean) pSource).booleanValue();
		} else if (boolean.class.isInstance(pSource)) {
			return boolean.class.cast(pSource).booleanValue();
		} else if (pSource instanceof String) {
			if (((String) pSource).equalsIgnoreCase(Boolean.FALSE.toString())) {
				return false;
			} else if (((String) pSource).equalsIgnoreCase(Boolean.TRUE.toString())) {
				return true;
			} else {
				try {
					return Integer.parseInt((String) pSource) != 0;
				} catch (NumberFormatException lNFE) {
					// fall through
				}
			}
		} else if (pSource instanceof Number) {
			return ((Number) pSource).intValue() != 0;
		}

		throw new JSONException("value is not convertable");
	}

	/**
	 * Get a array of String from a preference. If this is not possible or the preference not exist <code>null</code> will be returned.
	 * 
	 * @param pPreferences
	 *            The preferences to read from
	 * @param pKey
	 *            The key of the preference holding a JSON array
	 * @return The strings of the array or <code>null</code>
	 */
	public static String[] getStringArray(final SharedPreferences pPreferences, final String pKey) {
		// A stored value that is not a string makes getString throw ClassCastException. That is
		// caught below and, like every parse failure, logged and turned into null.
		if (pPreferences.contains(pKey)) {
			try {
				final JSONArray lList = new JSONArray(pPreferences.getString(pKey, null));
				final String[] lStringList = new String[lList.length()];
				for (int i = 0, lLen = lList.length(); i < lLen; i++) {
					lStringList[i] = lList.getString(i);
				}
				return lStringList;
			} catch (final JSONException lEx) {
				Log.e(JSONUtils.class, "error parsing preference", lEx);
			} catch (final ClassCastException lEx) {
				Log.e(JSONUtils.class, "error parsing preference", lEx);
			} catch (final NullPointerException lEx) {
				Log.e(JSONUtils.class, "error parsing preference", lEx);
			}
		}
		return null;
	}

	public static Editor setStringArray(final Editor pEditor, final String pKey, final String... pList) {
		// An empty list is stored as "[]".
		return pEditor.putString(pKey, new JSONArray(Arrays.asList(pList)).toString());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static long nextLong(final JsonReader pReader) throws JSONException, IOException {
		// Reader state and number errors surface as JSONException, while IOException passes
		// through unchanged.
		try {
			return pReader.nextLong();
		} catch (final IllegalStateException lEx) {
			throw new JSONException(lEx.getMessage());
		} catch (final NumberFormatException lEx) {
			throw new JSONException(lEx.getMessage());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static short getShort(final JsonReader pReader, final short pDefault) throws IOException {
		// The cast keeps the low 16 bits: 70000 becomes 4464. JSON null, fractions and text that
		// is no number are skipped and give pDefault.
		try {
			return (short) pReader.nextLong();
		} catch (final IllegalStateException | NumberFormatException lEx) {
			pReader.skipValue();
			return pDefault;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int getInt(final JsonReader pReader, final int pDefault) throws IOException {
		// JSON null, fractions and text that is no number are skipped and give pDefault.
		try {
			return pReader.nextInt();
		} catch (final IllegalStateException | NumberFormatException lEx) {
			pReader.skipValue();
			return pDefault;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean getBoolean(JsonReader pReader, boolean pDefault) throws IOException {
		// A string counts only as integer text, so "true" is logged and gives pDefault. For null,
		// arrays and objects, pDefault is returned and the value is skipped.
		switch (pReader.peek()) {
		case BOOLEAN:
			return pReader.nextBoolean();

		case STRING:
			try {
				return Integer.valueOf(pReader.nextString()) != 0;
			} catch (final NumberFormatException lEx) {
				Log.e(JSONUtils.class, lEx);

				return pDefault;
			}

		case NUMBER:
			return pReader.nextInt() != 0;

		default:
			pReader.skipValue();
			return pDefault;
		}
	}

}
