package de.evlator.player_library.util;

/**
 * Small static helpers of the player library.
 */
public final class Helper {

	/**
	 * A shared empty array, for "no data" without a new allocation.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private Helper() {
	}

	/**
	 * Returns a good size for a byte array of at least <code>pNeed</code> bytes: the smallest power of two minus 12
	 * (room for the array header) that holds it, or <code>pNeed</code> itself if none does.
	 */
	public static int idealByteArraySize(final int pNeed) {
		for (int i = 4; i < 32; i++) {
			if (pNeed <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return pNeed;
	}

	/**
	 * Returns <code>null</code> if <code>pValue</code> equals <code>pNotThis</code> (e.g. JSONObject.NULL, which
	 * also equals null), otherwise <code>pValue</code>.
	 */
	public static <T> T selectNot(final T pNotThis, final T pValue) {
		final boolean same = pNotThis == null ? pValue == null : pNotThis.equals(pValue);
		return same ? null : pValue;
	}
}
