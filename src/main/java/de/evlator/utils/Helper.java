package de.evlator.utils;

import de.evlator.player_library.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Small static helpers shared by the app packages.
 */
public class Helper {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Helper() {
    }

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean ensureValidString(final String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Returns value, or null when value is notThis (e.g. JSONObject.NULL).
     */
    public static Object selectNot(final Object notThis, final Object value) {
        return (value == notThis) ? null : value;
    }

    /**
     * The first non-null argument, or null when there is none.
     */
    public static String selectNotNull(final String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * value unless it is null or empty, else fallback.
     */
    public static String selectNotEmpty(final String value, final String fallback) {
        return ensureValidString(value) ? value : fallback;
    }

    /**
     * The largest argument; Integer.MIN_VALUE when there is none.
     */
    public static int max(final int... values) {
        int result = Integer.MIN_VALUE;
        for (int value : values) {
            if (value > result) {
                result = value;
            }
        }
        return result;
    }

    /**
     * MD5 of the UTF-8 bytes of s as 32 lower-case hex digits. Null for null, or when MD5 is not
     * available.
     */
    public static String md5str(final String s) {
        if (s == null) {
            return null;
        }

        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            final char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0xf];
                hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0xf];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            Log.e(Helper.class, e);
            return null;
        }
    }

    /**
     * A mutable map holding the single entry key → value.
     */
    public static Map<String, String> toMap(final String key, final String value) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * A deep copy made by serializing and deserializing o. Null when o is null or not
     * serializable, or the copy fails.
     */
    public static Object deepClone(final Object o) {
        if (o == null) {
            return null;
        }

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            try {
                oos.writeObject(o);
            } finally {
                oos.close();
            }

            final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            Log.e(Helper.class, e);
            return null;
        }
    }

    /**
     * Two hex digits per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}. A trailing odd digit is
     * ignored.
     */
    public static byte[] hexStringToByteArray(final String s) {
        final byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4) + Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }
}
