/*
 * Describes an operator read from JSON with an id, name, image path and a flag toggle. equals
 * compares all four fields and update copies them, so an existing object can take new values while
 * keeping its identity.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.utils.Helper;
import de.evlator.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Operator {

    private static final String PROP_ID = "id";

    private static final String PROP_NAME = "name";

    private static final String PROP_IMAGE_PATH = "imgPath";

    private static final String PROP_FLAGS = "flags";

    private static final String TAG = "Operator";

    private Operator(@NonNull JSONObject oJSON) throws JSONException {
        // Missing keys fall back to the defaults passed to JSONUtils: -1 for the id and false for
        // flags. Since flags is negated, {"flags": true} gives showFlags() false, and a missing
        // flags key gives true.
        this.aId = JSONUtils.getInt(oJSON, PROP_ID, -1);
        this.aName = JSONUtils.getStringOrNull(oJSON, PROP_NAME);
        this.aImagePath = JSONUtils.getStringOrNull(oJSON, PROP_IMAGE_PATH);
        // we are using inverse logic here
        this.aShowFlags = !JSONUtils.getBoolean(oJSON, PROP_FLAGS, false);
    }

    int aId;
    String aName;
    String aImagePath;

    boolean aShowFlags;

    @Nullable
    public static Operator fromJSONObject(@NonNull JSONObject oJSON) throws JSONException {
        return new Operator(oJSON);
    }

    @Nullable
    public static Operator fromJSONObjectNoThrow(@NonNull JSONObject oJSON) {
        Operator aTmp = null;
        try {
            aTmp = new Operator(oJSON);
        } catch (JSONException e) {
            // ignore
        }
        return aTmp;
    }

    public boolean equals(@NonNull Operator aOther) {
        boolean aEqualsCheck = (aId == aOther.aId);
        aEqualsCheck = aEqualsCheck && (Helper.equals(aName, aOther.aName));
        aEqualsCheck = aEqualsCheck && (Helper.equals(aImagePath, aOther.aImagePath));
        aEqualsCheck = aEqualsCheck && (aShowFlags == aOther.aShowFlags);
        return aEqualsCheck;
    }

    /**
     * Each field is overwritten only when it differs; names and paths compare by reference first,
     * then by equals, so an equal string from aOther leaves the current instance in place. The end
     * state matches a plain copy of all four fields.
     */
    public void update(@NonNull Operator aOther) {
        if (aId != aOther.aId) {
            aId = aOther.aId;
        }
        if (aName != aOther.aName &&
                (aName == null || !aName.equals(aOther.aName))) {
            aName = aOther.aName;
        }
        if (aImagePath != aOther.aImagePath &&
                (aImagePath == null || !aImagePath.equals(aOther.aImagePath))) {
            aImagePath = aOther.aImagePath;
        }
        if (aShowFlags != aOther.aShowFlags) {
            aShowFlags = aOther.aShowFlags;
        }
    }

    public int getId() {
        return aId;
    }

    public boolean showFlags() {
        return aShowFlags;
    }

    @Nullable
    public String getName() {
        return aName;
    }

    @Nullable
    public String getImagePath() {
        return aImagePath;
    }
}
