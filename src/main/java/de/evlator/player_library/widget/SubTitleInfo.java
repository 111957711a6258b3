/*
 * Describes one subtitle track by its source URL, language label and local file path. JSON input
 * supplies only the URL and language, and the path is filled in later through setSubtitleFilePath.
 * The Parcel form writes and reads all three strings in one fixed order, so an instance can be
 * passed between Android components.
 */
package de.evlator.player_library.widget;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.player_library.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubTitleInfo implements Parcelable {

    private static final String PROP_URL = "url";
    private static final String PROP_LANGUAGE = "language";

    String aUrl;
    String aLanguage;
    String aFilePath;
    /**
     * A shared zero-length array for callers that have no subtitles.
     */
    public static final SubTitleInfo[] EMPTY = new SubTitleInfo[0];

    public static final Creator<SubTitleInfo> CREATOR = new Creator<SubTitleInfo>() {
        @Override
        public SubTitleInfo[] newArray(int size) {
            return new SubTitleInfo[size];
        }

        @Override
        public SubTitleInfo createFromParcel(Parcel source) {
            // The read order must match writeToParcel: url, language, then file path.
            String url = source.readString();
            String language = source.readString();
            String filePath = source.readString();
            return new SubTitleInfo(url, language, filePath);
        }
    };

    private SubTitleInfo() {
    }

    private SubTitleInfo(JSONObject obj) throws JSONException {
        aUrl = obj.getString(PROP_URL);
        // A missing url throws, while a missing language falls back to a fixed label.
        aLanguage = obj.optString(PROP_LANGUAGE, "Sprache");
    }

    private SubTitleInfo(String url, String language, String filePath) {
        aUrl = url;
        aLanguage = language;
        aFilePath = filePath;
    }

    static SubTitleInfo fromObject(JSONObject obj) throws JSONException {
        return new SubTitleInfo(obj);
    }

    /**
     * Logs the failure and returns null when the object has no url.
     */
    public static SubTitleInfo fromObjectNoThrow(JSONObject obj) {
        SubTitleInfo info = null;
        try {
            info = fromObject(obj);
        } catch (JSONException ex) {
            Log.e(SubTitleInfo.class, ex);
        }

        return info;
    }

    public void setSubtitleFilePath(String filePath) {
        aFilePath = filePath;
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aUrl);
        dest.writeString(aLanguage);
        dest.writeString(aFilePath);
    }
}
