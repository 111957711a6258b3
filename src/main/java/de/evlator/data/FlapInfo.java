/*
 * Parses a train status JSON object into type, number, name, a station list, the strongest SIM
 * card and a ticker message, and answers display questions from them. A bad station or ticker
 * entry is dropped alone, while a cards value that is not an array or a station element that is
 * not an object throws JSONException out of the constructor; fromJSONObjectNoThrow turns that into
 * null. update copies another instance's values into this one and shares its station list.
 * shouldShowInfoFlap and shouldShowTickerMessage compare stored timestamps with the current time
 * in epoch seconds.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlapInfo {
	// keys
	private static final String PROP_TYPE				= "type";
	private static final String PROP_NUMBER				= "number";
	private static final String PROP_NAME				= "name";
	private static final String PROP_STATIONS			= "stations";
	private static final String PROP_CARDS				= "cards";
	private static final String PROP_TICKER_MESSAGE		= "tickermessage";

	// constants
	private final static String TAG = "FlapInfo";

	// members
	@NonNull
	ArrayList<Station>	aStations				= new ArrayList<>();
	String				aType					= null;
	String				aNumber					= null;
	String				aName					= null;
	SimCard				aStrongestSimCard		= null;
	/**
	 * Stays null when the tickermessage key is absent, is not an object, or fails to parse.
	 */
	TickerMessage		aTickerMessage			= null; 

	/**
	 * Create new instance from a JSON object
	 */
	private FlapInfo(@NonNull final JSONObject value) throws JSONException {
		// first, read type, number and name
		aType 				= value.optString(PROP_TYPE, null);
		aNumber 			= value.optString(PROP_NUMBER, null);
		aName				= value.optString(PROP_NAME, null);

		// get strongest sim card
		if (value.has(PROP_CARDS)) {
			// A cards value that is not an array throws here and aborts the whole parse.
			final JSONArray cards = value.getJSONArray(PROP_CARDS);
			aStrongestSimCard = getStrongestSimFromArray(cards);
		}

		// now read the stations out of the JSON object
		JSONArray stations = null;
		// A stations value that is not an array is only logged, leaving the list empty.
		try {
			if (value.has(PROP_STATIONS)) {
				stations = value.getJSONArray(PROP_STATIONS);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error getting stations from json");
		}

		if (stations != null && stations.length() > 0) {
			final int n = stations.length();

			for (int i = 0; i < n; i++) {
				// Runs outside the try above, so a non-object element throws and aborts
				// construction.
				final JSONObject obj = stations.getJSONObject(i);

				if (obj != null) {
					// Stations that fail to parse are skipped, so list positions can differ from
					// the JSON array indices.
					Station stat = Station.fromJSONObjectNoThrow(obj);
					if (stat != null) {
						aStations.add(stat);
					}
				}
			}
		}

		// read ticker message info
		if (value.has(PROP_TICKER_MESSAGE)) {
			// optJSONObject yields null for a non-object value, leaving no ticker message.
			final JSONObject tickerObject = value.optJSONObject(PROP_TICKER_MESSAGE);
			if (tickerObject != null) {
				aTickerMessage = TickerMessage.fromJSONObjectNoThrow(tickerObject);
			}
		}
	}

	/**
	 * Create new instance from a JSON object
	 */
	public static FlapInfo fromJSONObject(@NonNull final JSONObject value) throws JSONException {
		return new FlapInfo(value);
	}

	/**
	 * Create new instance from a JSON object, but catch any errors
	 */
	public static FlapInfo fromJSONObjectNoThrow(@NonNull final JSONObject value) {
		FlapInfo flapInfo = null;

		try {
			flapInfo = new FlapInfo(value);
		} catch (JSONException e) {
			Log.e(TAG, "Error creating flap info");
		}

		return flapInfo;
	}

	/**
	 * Overloads rather than overrides Object.equals; compares name, number, type, ticker message
	 * (same reference or equal), then stations pairwise in order. The strongest SIM card is not
	 * compared.
	 */
	public boolean equals(@NonNull final FlapInfo data) {
		boolean response = Helper.equals(aName, data.aName) &&
				Helper.equals(aNumber, data.aNumber) &&
				Helper.equals(aType, data.aType) &&
				(aTickerMessage == data.aTickerMessage ||
				(aTickerMessage != null && aTickerMessage.equals(data.aTickerMessage)));

		if (response) {
			response = aStations.size() == data.aStations.size();
			if (response && aStations.size() > 0) {
				final int n = aStations.size();
				for (int i = 0; i < n; i++) {
					if (!aStations.get(i).equals(data.aStations.get(i))) {
						response = false;
						break;
					}
				}
			}
		}
		return response;
	}

	public void update(@NonNull final FlapInfo data) {
		// Each string field ends up equal to the other instance's value; the checks only skip
		// assigning when they already match.
		if (aName != data.aName && (aName == null || !aName.equals(data.aName))) {
			aName = data.aName;
		}

		if (aNumber != data.aNumber && (aNumber == null || !aNumber.equals(data.aNumber))) {
			aNumber = data.aNumber;
		}

		if (aType != data.aType && (aType == null || !aType.equals(data.aType))) {
			aType = data.aType;
		}

		// The list is shared, not copied, so later changes to either instance's list show in both.
		aStations = data.aStations;

		aStrongestSimCard = data.aStrongestSimCard;

		if (aTickerMessage != data.aTickerMessage &&
				(aTickerMessage == null || !aTickerMessage.equals(data.aTickerMessage))) {
			aTickerMessage = data.aTickerMessage;
		}
	}

	/**
	 * Keeps the card with the highest aStrength, the earlier one on ties, and skips cards that
	 * fail to parse. Example: strengths 3, 7, 7 select the second card; an empty array or one
	 * where all cards fail gives null.
	 */
	private @Nullable SimCard getStrongestSimFromArray(@NonNull final JSONArray cards) {
		SimCard response = null;

		if (cards.length() > 0) {
			int sig = Integer.MIN_VALUE;

			for (int i = 0; i < cards.length(); i++) {
				try {
					final SimCard tmp = SimCard.fromObject(cards.getJSONObject(i));
					if (tmp.aStrength > sig) {
						response = tmp;
						sig = tmp.aStrength;
					}
				} catch (JSONException e) {
					// ignore
				}

			}
		}

		return response;
	}

	public boolean hasStations() {
		return aStations.size() > 0;
	}

	public @Nullable SimCard getSimCard() {
		return aStrongestSimCard;
	}

	public @NonNull ArrayList<Station> getStations() {
		return aStations;
	}

	/**
	 * Linear search returning the first station whose aId matches, or null.
	 */
	public @Nullable Station getStationById(final int id) {
		Station response = null;

		for (Station stat : aStations) {
			if (stat.aId == id) {
				response = stat;
				break;
			}
		}

		return response;
	}

	public @Nullable String getType() {
		return aType;
	}

	public @Nullable String getNumber() {
		return aNumber;
	}

	public @Nullable String getName() {
		return aName;
	}

	/**
	 * Prefers the name, then type and number joined by a space, else a fixed fallback. Example: no
	 * name, type "ICE", number "123" gives "ICE 123".
	 */
	public @NonNull String getTrainName() {
		String response;

		if (Helper.ensureValidString(aName)) {	// first, the name
			response = aName;
		} else if (Helper.ensureValidString(aType) || Helper.ensureValidString(aNumber)) {
			// now, try to take type and number
			final StringBuilder tmp = new StringBuilder();
			if (Helper.ensureValidString(aType)) {
				tmp.append(aType);
			}

			if (Helper.ensureValidString(aNumber)) {
				if (tmp.length() > 0) {
					tmp.append(" ");
				}
				tmp.append(aNumber);
			}

			response = tmp.toString();
		} else {
			// no train name or whatsoever
			response = "Unknown Train";
		}

		return response;
	}

	/**
	 * Appends the first station and, when there are at least two, " - " plus the last. Example:
	 * train name "ICE 123", stations "A" then "B" gives "ICE 123 A - B"; one station gives "ICE
	 * 123 A".
	 */
	public @NonNull String getFullTrainIdentificationString() {
		final StringBuilder tmp = new StringBuilder();
		tmp.append(getTrainName());

		if (aStations.size() > 0) {
			final String dep = aStations.get(0).aName;
			String dest = null;
			
			if (aStations.size() > 1) {
				dest = aStations.get(aStations.size() - 1).aName;
			}

			if (Helper.ensureValidString(dep)) {
				if (tmp.length() > 0) {
					tmp.append(" ");
				}
				tmp.append(dep);
			}

			if (Helper.ensureValidString(dest)) {
				if (tmp.length() > 0) {
					tmp.append(" ");
				}

				tmp.append("- ").append(dest);
			}
		}

		return tmp.toString();
	}

	public boolean shouldShowInfoFlap() {
		boolean response = false;

		if (aStations.size() > 0) {
			final Station finalStation = aStations.get(aStations.size() - 1);
			// Departure plus delay is compared with currentTimeMillis()/1000, so both are treated
			// as epoch seconds. Example: departure 1000, delay 300 shows the flap until 1000 + 300
			// + 7200 = 8500; no stations means never.
			final long departure = finalStation.getDeparture() + finalStation.getDelay();
			final long now = System.currentTimeMillis() / 1000;

			// show two hours after real departure
			final long showUntil = departure + 2l * 60l * 60l;
			if (now < showUntil) {
				response = true;
			}
		}

		return response;
	}

	public boolean shouldShowTickerMessage() {
		// True only while visibleUntil, in epoch seconds, is still in the future.
		return aTickerMessage != null && aTickerMessage.visibleUntil > (System.currentTimeMillis() / 1000);
	}

	public @Nullable TickerMessage getTickerMessage() {
		return aTickerMessage;
	}

}
