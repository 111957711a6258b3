/*
 * Converts loosely typed JSON values into Java longs, ints, shorts, booleans, strings and int
 * arrays. The values come from org.json objects and arrays, from Android JsonReader tokens and
 * from string preferences. Most conversions come in two forms: to* methods throw JSONException
 * when a value is null or cannot be converted, while get*, opt* and defaulted overloads catch that
 * and return a default or null. Numeric strings are parsed, other Number types are narrowed, and
 * non-empty strings returned by getString and toString are interned.
 */
package de.evlator.utils;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.JsonReader;

import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    private JSONUtils() {
    }

    /**
     * has() is checked first, so a missing key returns defaultValue without get() throwing. A key
     * holding JSONObject.NULL passes has() and is then turned into defaultValue by toLong.
     */
    public static long getLong(final JSONObject jsonObject, final String name, final long defaultValue) {
        long value = defaultValue;

        if (jsonObject.has(name)) {
            try {
                value = toLong(jsonObject.get(name), defaultValue);
            } catch (JSONException exception) {
                // ignore, return default value
            }
        }

        return value;
    }

    /**
     * Strings must be whole decimal numbers: "42" gives 42, but "4.5" or "abc" give defaultValue.
     * Other Number types are truncated, so 3.9 gives 3. Booleans and nested JSON give
     * defaultValue.
     */
    public static long toLong(final Object value, final long defaultValue) {
        long result = defaultValue;

        if (value != null && value != JSONObject.NULL) {
            if (value instanceof String) {
                try {
                    result = Long.parseLong((String) value);
                } catch (NumberFormatException e) {
                    // ignore, use default value
                }
            } else if (long.class.isAssignableFrom(value.getClass())) {
                result = long.class.cast(value);
            } else if (Long.class.isAssignableFrom(value.getClass())) {
                result = Long.class.cast(value);
            } else if (value instanceof Number) {
                result = ((Number) value).longValue();
            }
        }
        return result;
    }

    /**
     * jsonObject.get throws JSONException for a missing key, so an absent value and an
     * unconvertible value fail the same way.
     */
    public static long toLong(final JSONObject jsonObject, final String name) throws JSONException {
        return toLong(jsonObject.get(name));
    }

    /**
     * Same conversions as the defaulted overload, but every failure becomes a JSONException.
     * JSONObject.NULL is neither a String nor a Number, so it ends in the not-convertable branch.
     */
    public static long toLong(final Object value) throws JSONException {
        long result;
        if (value == null) {
            throw new JSONException("value is null");
        }
        if (value instanceof String) {
            try {
                result = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (long.class.isAssignableFrom(value.getClass())) {
            result = long.class.cast(value);
        } else if (Long.class.isAssignableFrom(value.getClass())) {
            result = Long.class.cast(value);
        } else if (value instanceof Number) {
            result = ((Number) value).longValue();
        } else {
            throw new JSONException("value is not convertable");
        }
        return result;
    }

    public static int toInt(final JSONObject jsonObject, final String name) throws JSONException {
        return toInt(jsonObject.get(name));
    }

    /**
     * Mirrors getLong for int: a missing key, JSONObject.NULL and unconvertible values all give
     * defaultValue.
     */
    public static int getInt(final JSONObject jsonObject, final String name, final int defaultValue) {
        int value = defaultValue;

        if (jsonObject.has(name)) {
            try {
                value = toInt(jsonObject.get(name), defaultValue);
            } catch (JSONException exception) {
                // ignore, return default value
            }
        }

        return value;
    }

    /**
     * Out-of-range indices, negatives included, return defaultValue without reading the array. An
     * entry that toInt rejects, such as JSONObject.NULL or a non-numeric string, gives
     * defaultValue too.
     */
    public static int getInt(final JSONArray jsonArray, final int index, final int defaultValue) {
        if (index >= 0 && jsonArray.length() > index) {
            try {
                return toInt(jsonArray.opt(index));
            } catch (JSONException e) {
                // IGNORE
            }

        }

        return defaultValue;
    }

    /**
     * intValue keeps only the low 32 bits of larger numbers, so the Long 4294967297 gives 1, and
     * 2.7 gives 2. Strings outside the int range fail parseInt and give defaultValue.
     */
    public static int toInt(final Object value, final int defaultValue) {
        int result = defaultValue;

        if (value != null && value != JSONObject.NULL) {
            if (value instanceof String) {
                try {
                    result = Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    // ignore, use default value
                }
            } else if (int.class.isAssignableFrom(value.getClass())) {
                result = int.class.cast(value);
            } else if (Integer.class.isAssignableFrom(value.getClass())) {
                result = Integer.class.cast(value);
            } else if (value instanceof Number) {
                result = ((Number) value).intValue();
            }
        }
        return result;
    }

    /**
     * Strict counterpart of the defaulted overload: null, JSONObject.NULL, non-numeric strings and
     * other types throw JSONException.
     */
    public static int toInt(final Object value) throws JSONException {
        int result;
        if (value == null) {
            throw new JSONException("value is null");
        }
        if (value instanceof String) {
            try {
                result = Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (int.class.isAssignableFrom(value.getClass())) {
            result = int.class.cast(value);
        } else if (Integer.class.isAssignableFrom(value.getClass())) {
            result = Integer.class.cast(value);
        } else if (value instanceof Number) {
            result = ((Number) value).intValue();
        } else {
            throw new JSONException("value is not convertable");
        }
        return result;
    }

    /**
     * The value is first taken as an int and then checked by narrowing. For 40000 the cast gives
     * -25536, which differs from 40000, so the method throws instead of wrapping.
     */
    public static short toShort(final Object value) throws JSONException {
        final int result;
        if (value == null) {
            throw new JSONException("value is null");
        }
        if (value instanceof String) {
            try {
                result = Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (value instanceof Number) {
            result = ((Number) value).intValue();
        } else {
            throw new JSONException("value is not convertable");
        }
        final short shortResult = (short) result;
        if (result != shortResult) {
            throw new JSONException("value is out of range");
        }
        return shortResult;
    }

    /**
     * Failures are logged before defaultValue is returned. Null and JSONObject.NULL return
     * defaultValue without logging.
     */
    public static short toShort(final Object value, final short defaultValue) {
        short result = defaultValue;
        if (value != null && value != JSONObject.NULL) {
            try {
                result = toShort(value);
            } catch (JSONException e) {
                Log.e(JSONUtils.class, e);
            }
        }
        return result;
    }

    /**
     * Any non-String, including JSONObject.NULL and numbers, comes back as its toString text. Only
     * Java null gives null.
     */
    public static String toStringOrNull(final Object value) throws JSONException {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return value.toString();
        }
    }

    /**
     * Same as toStringOrNull, except that Java null throws JSONException instead of returning
     * null.
     */
    public static String toNotNullString(final Object value) throws JSONException {
        if (value == null) {
            throw new JSONException("value is null");
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return value.toString();
        }
    }

    public static Object getValueOrNull(final JSONArray jsonArray, int index) {
        return Helper.selectNot(JSONObject.NULL, jsonArray.opt(index));
    }

    /**
     * A missing key gives null without calling opt.
     */
    public static Object getValueOrNull(final JSONObject jsonObject, final String name) {
        return jsonObject.has(name) ? Helper.selectNot(JSONObject.NULL, jsonObject.opt(name)) : null;
    }

    /**
     * Every path that returns consumes exactly one value, so the reader is left at the next token.
     * Numbers come back as their JSON text, and an empty string becomes null. Arrays, objects and
     * other tokens throw IllegalStateException without being consumed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getStringOrNull(final JsonReader jsonReader) throws IOException {
        switch (jsonReader.peek()) {
            case NULL:
                jsonReader.skipValue();
                return null;
            case BOOLEAN:
                return String.valueOf(jsonReader.nextBoolean());
            case NUMBER:
            case STRING:
                final String value = jsonReader.nextString();
                return value != null  && value.length() != 0 ? value : null;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Only values that are Java Strings are returned. An entry holding the number 5 gives null
     * here, while getString gives "5".
     */
    public static String optString(final JSONArray jsonArray, final int index) {
        return _getStringOrNull(getValueOrNull(jsonArray, index));
    }

    public static String optString(final JSONObject jsonObject, final String name) {
        return _getStringOrNull(getValueOrNull(jsonObject, name));
    }

    public static String getStringOrNull(final JSONObject jsonObject, final String name) {
        return _getStringOrNull(getValueOrNull(jsonObject, name));
    }

    private static String _getStringOrNull(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Any non-empty value is converted with toString, so 5 gives "5" and an object gives its JSON
     * text. Empty text and a missing key give null. Interning makes repeated values share one
     * String instance.
     */
    public static String getString(final JSONObject jsonObject, final String name) {
        String result = null;
        final Object value = getValueOrNull(jsonObject, name);
        if (value != null) {
            final String text = value.toString();
            if (text.length() != 0) {
                result = text.intern();
            }
        }
        return result;
    }

    @NonNull
    public static String toString(final JSONObject jsonObject, final String name) throws JSONException {
        final Object value = Helper.selectNot(JSONObject.NULL, jsonObject.get(name));
        if (value == null) {
            throw new JSONException("value is null");
        }
        final String text = value.toString();
        if (text.length() == 0) {
            throw new JSONException("value is empty");
        }
        return text.intern();
    }

    public static String getString(final JSONArray jsonArray, final int index) {
        String result = null;
        final Object value = getValueOrNull(jsonArray, index);
        if (value != null) {
            final String text = value.toString();
            if (text.length() != 0) {
                result = text.intern();
            }
        }
        return result;
    }

    @NonNull
    public static String toString(final JSONArray jsonArray, final int index) throws JSONException {
        final Object value = Helper.selectNot(JSONObject.NULL, jsonArray.get(index));
        if (value == null) {
            throw new JSONException("value is null");
        }
        final String text = value.toString();
        if (text.length() == 0) {
            throw new JSONException("value is empty");
        }
        return text.intern();
    }

    /**
     * A missing key or a value that toBoolean rejects gives false.
     */
    public static boolean optBoolean(final JSONObject jsonObject, final String name) {
        final Object value = getValueOrNull(jsonObject, name);
        if (value !=null) {
            try {
                return toBoolean(value);
            } catch (JSONException e) {
                // IGNORE
            }
        }
        return false;
    }

    /**
     * The strings "true" and "false" match case-insensitively and return at once. Any other string
     * must parse as an int, with nonzero meaning true, so "2" gives true, "0" gives false and
     * "yes" throws. Numbers go through intValue, so 0.5 becomes 0 and gives false. Java null
     * matches no branch and throws.
     */
    public static boolean toBoolean(final Object value) throws JSONException {
        boolean result;
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (boolean.class.isInstance(value)) {
            result = boolean.class.cast(value);
        } else if (value instanceof String) {
            if (((String) value).equalsIgnoreCase(Boolean.FALSE.toString())) {
                return false;
            }
            if (((String) value).equalsIgnoreCase(Boolean.TRUE.toString())) {
                return true;
            }
            try {
                result = Integer.parseInt((String) value) != 0;
            } catch (NumberFormatException e) {
                throw new JSONException("value is not convertable");
            }
        } else if (value instanceof Number) {
            result = ((Number) value).intValue() != 0;
        } else {
            throw new JSONException("value is not convertable");
        }
        return result;
    }

    /**
     * JSONObject.NULL or any value that toBoolean rejects gives defaultValue.
     */
    public static boolean getBoolean(final JSONObject jsonObject, final String name, final boolean defaultValue) {
        boolean value = defaultValue;

        if (jsonObject.has(name)) {
            try {
                value = toBoolean(jsonObject.get(name));
            } catch (JSONException e) {
                // ignore, return default value
            }
        }

        return value;
    }

    /**
     * Reads what setStringArray stores, a JSON array text under name. A missing key returns null.
     * JSONException, ClassCastException and NullPointerException are logged, and they also give
     * null.
     */
    public static String[] getStringArray(SharedPreferences sp, String name) {
        if (sp.contains(name)) {
            try {
                final JSONArray jsonArray = new JSONArray(sp.getString(name, null));
                final String[] result = new String[jsonArray.length()];
                for (int i = 0, j = jsonArray.length(); i < j; i++) {
                    result[i] = jsonArray.getString(i);
                }
                return result;
            } catch (JSONException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            } catch (ClassCastException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            } catch (NullPointerException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            }
        }
        return null;
    }

    /**
     * Stores the values as one JSON array string so that getStringArray can read them back. The
     * editor is returned for chaining, and nothing is saved until the caller applies or commits
     * it.
     */
    public static SharedPreferences.Editor setStringArray(SharedPreferences.Editor edit, String name, String... values) {
        return edit.putString(name, new JSONArray(Arrays.asList(values)).toString());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static long nextLong(final JsonReader jsonReader) throws JSONException, IOException {
        try {
            return jsonReader.nextLong();
        } catch (IllegalStateException e) {
            throw new JSONException(e.getMessage());
        } catch (NumberFormatException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static short getShort(final JsonReader jsonReader, final short defaultValue) throws IOException {
        // Narrowing keeps only the low 16 bits, so 70000 becomes 4464. JSON null, fractions and
        // text that is no number are skipped and give defaultValue.
        try {
            return (short) jsonReader.nextLong();
        } catch (IllegalStateException | NumberFormatException e) {
            jsonReader.skipValue();
            return defaultValue;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getInt(final JsonReader jsonReader, final int defaultValue) throws IOException {
        // JSON null, fractions and text that is no number are skipped and give defaultValue.
        try {
            return jsonReader.nextInt();
        } catch (IllegalStateException | NumberFormatException e) {
            jsonReader.skipValue();
            return defaultValue;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean getBoolean(final JsonReader jsonReader, final boolean defaultValue) throws IOException {
        boolean value;

        switch (jsonReader.peek()) {
            case BOOLEAN:
                value = jsonReader.nextBoolean();
                break;
            // Numbers read as int: 0 gives false and any other value gives true.
            case NUMBER:
                value = jsonReader.nextInt() == 0 ? false : true;
                break;
            case STRING:
                // nextString consumes the token before parsing, so a non-numeric string such as
                // "yes" has already been passed when defaultValue is used. The string "true" is
                // not matched and also gives defaultValue.
                try {
                    value = Integer.valueOf(jsonReader.nextString()) == 0 ? false : true;
                } catch (NumberFormatException e) {
                    Log.e(JSONUtils.class, e);
                    value = defaultValue;
                }
                break;
            // Other tokens, such as NULL or arrays, are skipped, so the reader stays in step.
            default:
                jsonReader.skipValue();
                value = defaultValue;
        }

        return value;
    }

    /**
     * Round-trips with jsonStringToIntArray: {1, 2, 3} becomes "[1,2,3]".
     */
    public static String arrayToJSONString(@NonNull int[] nums) {
        return arrayToJSONArray(nums).toString();
    }

    /**
     * Each element goes through toInt, so [1,"2",3.7] gives {1, 2, 3}, while a null or non-numeric
     * element throws JSONException. "[]" gives an empty array.
     */
    public static int[] jsonStringToIntArray(@NonNull String value) throws JSONException {
        JSONArray array = new JSONArray(value);
        int[] result = new int[array.length()];

        for (int i = 0; i < result.length; i++) {
            result[i] = JSONUtils.toInt(array.opt(i));
        }

        return result;
    }

    public static JSONArray arrayToJSONArray(@NonNull int[] nums) {
        JSONArray array = new JSONArray();

        for (int num : nums) {
            array.put(num);
        }
        return array;
    }
}
