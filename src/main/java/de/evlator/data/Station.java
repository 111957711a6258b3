/*
 * Models one station from JSON, with position, approach and departure values, delay, track and
 * status text. Parsing is lenient: only the id goes through JSONUtils.toInt, and the other keys
 * use org.json opt getters with fallbacks. equals and update let a holder compare a fresh Station
 * with the one it keeps and copy changes in place, so references to the kept object stay valid.
 */
package de.evlator.data;

import android.support.annotation.NonNull;

import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;
import de.evlator.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Station {

    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_STATUS = "status";
    private static final String PROP_MESSAGE = "message";
    private static final String PROP_LAT = "lat";
    private static final String PROP_LNG = "lng";
    private static final String PROP_APPROACH = "approach";
    private static final String PROP_DEPARTURE = "departure";
    private static final String PROP_DELAY = "delay";
    private static final String PROP_TRACK = "track";

    private static final String TAG = "Station";

    private Station(@NonNull JSONObject oJSON) throws JSONException {
        // The opt getters never throw: absent name, status and message stay null, absent lat and
        // lng become NaN, approach, departure and track become -1, and delay becomes 0.
        this.aId = JSONUtils.toInt(oJSON, PROP_ID);
        this.aName = oJSON.optString(PROP_NAME, null);
        this.aStatus = oJSON.optString(PROP_STATUS, null);
        this.aMessage = oJSON.optString(PROP_MESSAGE, null);
        this.aLat = oJSON.optDouble(PROP_LAT);
        this.aLng = oJSON.optDouble(PROP_LNG);
        this.aApproach = oJSON.optLong(PROP_APPROACH, -1);
        this.aDeparture = oJSON.optLong(PROP_DEPARTURE, -1);
        this.aDelay = oJSON.optInt(PROP_DELAY, 0);
        this.aTrack = oJSON.optInt(PROP_TRACK, -1);
    }

    int aId;
    String aName;
    String aStatus;
    String aMessage;
    double aLat;
    double aLng;
    /**
     * These three fields are public, so code outside the class can change them without going
     * through update.
     */
    public long aApproach;
    public long aDeparture;
    public int aDelay;
    int aTrack;


    static public Station fromJSONObject(@NonNull JSONObject oJSON) throws JSONException {
        return new Station(oJSON);
    }

    /**
     * Catches only JSONException; it logs the failure and returns null.
     */
    static public Station fromJSONObjectNoThrow(@NonNull JSONObject oJSON) {
        Station oTmp = null;
        try {
            oTmp = new Station(oJSON);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating station from json");
        }
        return oTmp;
    }

    /**
     * Copies the values of aOther field by field, writing only where they differ; strings compare
     * by reference and then by equals, so an equal name keeps its current instance. For example,
     * after update with a Station whose delay is 3 instead of 0, getDelay() returns 3 while the
     * object stays the same.
     */
    public void update(@NonNull Station aOther) {
        if (aId != aOther.aId) {
            aId = aOther.aId;
        }

        if (aName != aOther.aName &&
                (aName == null || !aName.equals(aOther.aName))) {
            aName = aOther.aName;
        }

        if (aStatus != aOther.aStatus &&
                (aStatus == null || !aStatus.equals(aOther.aStatus))) {
            aStatus = aOther.aStatus;
        }

        if (aMessage != aOther.aMessage &&
                (aMessage == null || !aMessage.equals(aOther.aMessage))) {
            aMessage = aOther.aMessage;
        }

        if (aLat != aOther.aLat) {
            aLat = aOther.aLat;
        }
        if (aLng != aOther.aLng) {
            aLng = aOther.aLng;
        }
        if (aApproach != aOther.aApproach) {
            aApproach = aOther.aApproach;
        }
        if (aDeparture != aOther.aDeparture) {
            aDeparture = aOther.aDeparture;
        }
        if (aDelay != aOther.aDelay) {
            aDelay = aOther.aDelay;
        }
    }

    /**
     * Field-by-field comparison for Station arguments; strings go through Helper.equals and
     * numbers use ==.
     */
    public boolean equals(@NonNull Station aOther) {
        boolean aEqualsCheck = (aId == aOther.aId);
        aEqualsCheck = aEqualsCheck && (Helper.equals(aStatus, aOther.aStatus));
        aEqualsCheck = aEqualsCheck && (Helper.equals(aMessage, aOther.aMessage));
        aEqualsCheck = aEqualsCheck && (Helper.equals(aName, aOther.aName));
        aEqualsCheck = aEqualsCheck && (aLng == aOther.aLng);
        aEqualsCheck = aEqualsCheck && (aLat == aOther.aLat);
        aEqualsCheck = aEqualsCheck && (aApproach == aOther.aApproach);
        aEqualsCheck = aEqualsCheck && (aDeparture == aOther.aDeparture);
        aEqualsCheck = aEqualsCheck && (aDelay == aOther.aDelay);
        return aEqualsCheck;
    }

    public int getId() {
        return this.aId;
    }

    public String getName() {
        return this.aName;
    }

    public double getLat() {
        return this.aLat;
    }

    public double getLng() {
        return this.aLng;
    }

    public long getApproach() {
        return this.aApproach;
    }

    public long getDeparture() {
        return this.aDeparture;
    }

    public int getDelay() {
        return this.aDelay;
    }

    public String getStatus() {
        return this.aStatus;
    }

    public String getMessage() {
        return this.aMessage;
    }

    public int getTrack() {
        return this.aTrack;
    }
}
