/*
 * Parses one SIM card entry from JSON: a non-zero id, signal strength, network type and optional
 * provider name. The sim, signal and type keys are required; a missing one makes the org.json
 * getters throw JSONException out of fromObject.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;
import de.evlator.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimCard {
    private final static String PROP_SIM = "sim";
    private final static String PROP_SIGNAL = "signal";
    private final static String PROP_TYPE = "type";
    private final static String PROP_PROVIDER = "provider";

    private final static String TAG = "SimCard";

    private SimCard(@NonNull JSONObject oJSON) throws JSONException {

        this.aSimId = oJSON.getLong(PROP_SIM);
        // An id of 0 is treated as an empty slot and rejected with a JSONException.
        if (this.aSimId == 0) {
            throw new JSONException("Emtpy SimCard found");
        }

        this.aStrength = oJSON.getInt(PROP_SIGNAL);

        String sTmpType = oJSON.getString(PROP_TYPE);
        // Matching is case-sensitive: "lte" gives LTE, while "LTE" or "gsm" log a warning and give
        // UNKNOWN.
        if (sTmpType.equals("lte")) {
            this.aType = SimType.LTE;
        } else if (sTmpType.equals("umts")) {
            this.aType = SimType.UMTS;
        } else {
            Log.w(TAG, "Unknown SimType found");
            this.aType = SimType.UNKNOWN;
        }

        this.aProvider = JSONUtils.getStringOrNull(oJSON, PROP_PROVIDER);
    }

    long aSimId;
    SimType aType;
    String aProvider;
    int aStrength;


    public static SimCard fromObject(@NonNull JSONObject oJSON) throws JSONException {
        return new SimCard(oJSON);
    }

    public long getSimId() {
        return this.aSimId;
    }

    public int getStrength() {
        return this.aStrength;
    }

    @Nullable
    public String getProvider() {
        return this.aProvider;
    }

    public SimType getType() {
        return this.aType;
    }

    /**
     * The parser only ever assigns LTE, UMTS or UNKNOWN; NUM_SIM_TYPES is never set from JSON.
     */
    public enum SimType {
        LTE,
        UMTS,
        UNKNOWN,
        NUM_SIM_TYPES
    }
}
