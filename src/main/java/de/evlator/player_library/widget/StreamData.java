/*
 * Holds what is needed to start or resume one stream: its URL, resume position and window,
 * identifiers, poster, subtitles and flags. The static equals compares two instances field by
 * field and treats two nulls as equal. The JSON round trip through toJSONObject and fromJSONString
 * carries only the stream URL and resume position, so every other field comes back at its default.
 * The NoThrow variants print the exception and return null instead of throwing.
 */
package de.evlator.player_library.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class StreamData {
    String streamUrl;
    /**
     * The ExoPlayer C.TIME_UNSET and C.INDEX_UNSET sentinels mean no saved position or window.
     */
    long resumePosition = C.TIME_UNSET;
    int resumeWindow = C.INDEX_UNSET;
    String contentId;
    String movieHash;
    String posterPath;
    boolean forceHls;
    boolean isEncrypted;
    SubTitleInfo[] subtitles;

    private static final String PROP_STREAM_URL = "stream_url";
    private static final String PROP_RESUME_POSITION = "resume_position";

    /**
     * isEncrypted is not compared. Subtitles are compared element by element with SubTitleInfo's
     * inherited equals, which is identity.
     */
    static boolean equals(StreamData left, StreamData right) {
        return (left == null && right == null) || (left == right) || (left != null && right != null
                && TextUtils.equals(left.streamUrl, right.streamUrl)
                && TextUtils.equals(left.contentId, right.contentId)
                && TextUtils.equals(left.posterPath, right.posterPath)
                && TextUtils.equals(left.movieHash, right.movieHash)
                && Arrays.equals(left.subtitles, right.subtitles)
                && left.resumePosition == right.resumePosition
                && left.resumeWindow == right.resumeWindow
                && left.forceHls == right.forceHls
        );
    }

    String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    @Nullable
    String toJSONStringNoThrow() {
        String json = null;
        try {
            json = toJSONString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null streamUrl leaves the key out, because org.json put with null removes the mapping,
        // and fromJSONString then throws.
        json.put(PROP_STREAM_URL, streamUrl);
        // A TIME_UNSET position is written as its long value, so it survives the round trip
        // unchanged.
        json.put(PROP_RESUME_POSITION, resumePosition);
        return json;
    }

    @Nullable
    JSONObject toJSONObjectNoThrow() {
        JSONObject json = null;
        try {
            json = toJSONObject();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Both keys must be present, because getString and getLong throw on a missing key.
     * resumeWindow and all other fields keep their constructor defaults.
     */
    static StreamData fromJSONString(@NonNull String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        StreamData data = new StreamData();
        data.streamUrl = json.getString(PROP_STREAM_URL);
        data.resumePosition = json.getLong(PROP_RESUME_POSITION);
        return data;
    }

    @Nullable
    static StreamData fromJSONStringNoThrow(@NonNull String json) {
        StreamData data = null;
        try {
            data = fromJSONString(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

}
