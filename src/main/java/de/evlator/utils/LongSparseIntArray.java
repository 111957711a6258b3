package de.evlator.utils;

import java.util.Arrays;

/**
 * Maps long keys to int values, kept sorted by key (binary search). Indices run from 0 to
 * size() - 1 in ascending key order; removeAt shifts the later entries left. Not synchronized.
 */
public class LongSparseIntArray {

    private long[] aKeys;
    private int[] aValues;
    private int aSize;

    public LongSparseIntArray() {
        aKeys = new long[10];
        aValues = new int[10];
        aSize = 0;
    }

    public int size() {
        return aSize;
    }

    public void clear() {
        aSize = 0;
    }

    public long keyAt(final int index) {
        return aKeys[index];
    }

    public int valueAt(final int index) {
        return aValues[index];
    }

    /**
     * Replaces the value at index, keeping its key.
     */
    public void putValueAt(final int index, final int value) {
        aValues[index] = value;
    }

    /**
     * The index of key, or a negative number when it is absent (~insertion point).
     */
    public int indexOfKey(final long key) {
        return Arrays.binarySearch(aKeys, 0, aSize, key);
    }

    public int get(final long key, final int valueIfKeyNotFound) {
        final int i = indexOfKey(key);
        return (i >= 0) ? aValues[i] : valueIfKeyNotFound;
    }

    /**
     * Adds key → value, or replaces the value of an existing key.
     */
    public void put(final long key, final int value) {
        int i = indexOfKey(key);
        if (i >= 0) {
            aValues[i] = value;
            return;
        }

        i = ~i;
        if (aSize == aKeys.length) {
            final int n = aSize * 2 + 2;
            aKeys = Arrays.copyOf(aKeys, n);
            aValues = Arrays.copyOf(aValues, n);
        }
        System.arraycopy(aKeys, i, aKeys, i + 1, aSize - i);
        System.arraycopy(aValues, i, aValues, i + 1, aSize - i);
        aKeys[i] = key;
        aValues[i] = value;
        aSize++;
    }

    /**
     * Removes key if present.
     */
    public void delete(final long key) {
        final int i = indexOfKey(key);
        if (i >= 0) {
            removeAt(i);
        }
    }

    /**
     * Removes the entry at index; the entries after it move one index down.
     */
    public void removeAt(final int index) {
        System.arraycopy(aKeys, index + 1, aKeys, index, aSize - index - 1);
        System.arraycopy(aValues, index + 1, aValues, index, aSize - index - 1);
        aSize--;
    }
}
