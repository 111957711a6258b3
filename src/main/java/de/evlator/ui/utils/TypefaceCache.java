package de.evlator.ui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets as "fonts/&lt;name&gt;.ttf" and keeps one Typeface per name and
 * style, so each font file is read only once per process.
 */
public class TypefaceCache {

	private static final String ASSET_PATH_FORMAT = "fonts/%s.ttf";

	// name + "#" + style -> typeface; a null value remembers a font that failed to load
	private static final Map<String, Typeface> sAssetTypefaces = new HashMap<String, Typeface>();
	
	// base typeface -> style -> derived typeface
	private static final Map<Typeface, Map<Integer, Typeface>> sStyledTypefaces = new HashMap<Typeface, Map<Integer, Typeface>>();
	
	private TypefaceCache() {
	}

	/**
	 * The asset font name in normal style; null when the name is empty or the asset is missing.
	 */
	public static @Nullable Typeface getAssetTypeface(Context context, @Nullable String name) {
		return getAssetTypeface(context, name, Typeface.NORMAL);
	}

	/**
	 * The asset font name in the given Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC); null
	 * when the name is empty or the asset is missing.
	 */
	public static synchronized @Nullable Typeface getAssetTypeface(Context context, @Nullable String name, int style) {
		if (name==null || name.length()==0) {
			return null;
		}
		
		final String key=name+"#"+style;
		if (sAssetTypefaces.containsKey(key)) {
			return sAssetTypefaces.get(key);
		}
		
		Typeface tf=null;
		if (style==Typeface.NORMAL) {
			try {
				tf=Typeface.createFromAsset(context.getAssets(), String.format(ASSET_PATH_FORMAT, name));
			} catch (RuntimeException e) {
				// createFromAsset throws when the asset does not exist
				Log.w(TypefaceCache.class, "font asset not found: "+name);
			}
		} else {
			final Typeface normal=getAssetTypeface(context, name, Typeface.NORMAL);
			if (normal!=null) {
				tf=getAssetTypeface(context, normal, style);
			}
		}
		
		sAssetTypefaces.put(key, tf);
		return tf;
	}

	/**
	 * base in the given style (Typeface.create), cached; a null base gives the default typeface in
	 * that style.
	 */
	public static synchronized Typeface getAssetTypeface(Context context, @Nullable Typeface base, int style) {
		Map<Integer, Typeface> styles=sStyledTypefaces.get(base);
		if (styles==null) {
			styles=new HashMap<Integer, Typeface>();
			sStyledTypefaces.put(base, styles);
		}
		
		Typeface tf=styles.get(style);
		if (tf==null) {
			tf=Typeface.create(base, style);
			styles.put(style, tf);
		}
		return tf;
	}
}
