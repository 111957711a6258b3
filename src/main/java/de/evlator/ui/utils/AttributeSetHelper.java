/*
 * Keeps a sorted, duplicate-free array of attribute ids. The constructor builds it and add grows
 * it, so indexOf can binary-search it. The position indexOf returns matches the index into the
 * TypedArray that obtainStyledAttributes fills from the same array.
 */
package de.evlator.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class AttributeSetHelper {

	private int [] aAttributes;
	
	// Sorts the attributes and removes duplicates
	public AttributeSetHelper(int ... attributes) {
		if (attributes!=null) {
			int length=attributes.length;
			
			Arrays.sort(attributes);
			
			for (int a=1; a<length; a++) {
				if (attributes[a]==attributes[a-1]) {
					// Shifts the tail left over the duplicate, then rechecks the same slot; e.g.
					// [3,5,5] ends with length 2 and becomes [3,5].
					System.arraycopy(attributes, a+1, attributes, a, length-a-1);
					a--; length--;
				}
			}
			
			if (length!=attributes.length) {
				aAttributes=new int[length];
				System.arraycopy(attributes, 0, aAttributes, 0, length);
			} else {
				// With no duplicates, the caller's own array, now sorted in place, is kept rather
				// than copied.
				aAttributes=attributes;
			}
		} else {
			aAttributes=new int[0];
		}
	}
	
	public void add(int attribute) {
		if (Arrays.binarySearch(aAttributes, attribute)<0) {
			int [] cpy=new int[aAttributes.length+1];
			
			System.arraycopy(aAttributes, 0, cpy, 0, aAttributes.length);
			cpy[cpy.length-1]=attribute;
			Arrays.sort(cpy);
			
			aAttributes=cpy;
		}
	}
	
	public int indexOf(int attribute) {
		return Arrays.binarySearch(aAttributes, attribute);
	}
	
	@SuppressLint("Recycle")
	public TypedArray obtainStyledAttributes(Context context, AttributeSet attrs) {
		return context.obtainStyledAttributes(attrs, aAttributes);
	}
}
