/*
 * Builds FlapInfo objects from JSON strings through FlapInfo.fromJSONObject and checks what each
 * field becomes. This covers defaults for missing station values, which SIM card is chosen, when a
 * ticker message is kept, the train's name, equality, and the time after which the flap no longer
 * shows. The shared STATIONS fragment holds two stations, the second with a 120 s delay, and the
 * tests vary it by string replacement.
 */
package de.evlator.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.data.FlapInfo;
import de.evlator.data.SimCard;
import de.evlator.data.Station;

/**
 * The server's info flap data as the app reads it: parsing, the strongest SIM card, the ticker message, the train's
 * name, equality (which decides whether the flap is redrawn) and how long the flap shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FlapInfoTest
{
	/**
	 * A fragment spliced into an object, not JSON on its own. Its only ']' is the one closing the
	 * array, which lets replacements append stations.
	 */
	private static final String STATIONS = "\"stations\":[{\"id\":1,\"name\":\"A\",\"lat\":1,\"lng\":2,\"approach\":1000,\"departure\":1060,"
			+ "\"track\":3},{\"id\":2,\"name\":\"B\",\"lat\":1,\"lng\":2,\"approach\":2000,\"departure\":2060,\"delay\":120}]";

	private static FlapInfo flap(final String json) throws JSONException
	{
		return FlapInfo.fromJSONObject(new JSONObject(json));
	}

	@Test
	public void readsTrainStationsAndDefaults() throws Exception
	{
		// Replacing the single ']' appends a third station that has nothing but an id.
		final FlapInfo info = flap("{\"type\":\"RE\",\"number\":\"4711\"," + STATIONS.replace("]", ",{\"id\":3}]") + "}");
		// Without a name, type and number are joined by a space.
		assertEquals("RE 4711", info.getTrainName());
		// the last station has no name to show
		assertEquals("RE 4711 A", info.getFullTrainIdentificationString());
		assertEquals(3, info.getStations().size());
		final Station b = info.getStationById(2);
		assertEquals(2000, b.getApproach());
		assertEquals(120, b.getDelay());
		// For a station with only an id, missing times and track become -1, the delay becomes 0
		// and the name stays null.
		final Station bare = info.getStationById(3);
		assertNull(bare.getName());
		assertEquals(-1, bare.getApproach());
		assertEquals(-1, bare.getDeparture());
		assertEquals(0, bare.getDelay());
		assertEquals(-1, bare.getTrack());
		// Missing cards and tickermessage give null, not empty objects.
		assertNull(info.getSimCard());
		assertNull(info.getTickerMessage());
	}

	@Test
	public void trainIsNamedByNameElseTypeAndNumber() throws Exception
	{
		// A name wins over type and number. When the first and the last station both have names,
		// the route reads first - last; with one station, or with a nameless last station, only
		// the first name follows.
		assertEquals("Bodensee-Express A - B", flap("{\"name\":\"Bodensee-Express\",\"type\":\"RE\",\"number\":\"4711\"," + STATIONS + "}")
				.getFullTrainIdentificationString());
		// The number alone is the name, with no leading space.
		assertEquals("4711", flap("{\"number\":\"4711\"}").getTrainName());
		assertEquals("Unknown Train", flap("{}").getFullTrainIdentificationString());
		assertEquals("RE 4711 A", flap("{\"type\":\"RE\",\"number\":\"4711\",\"stations\":[{\"id\":1,\"name\":\"A\"}]}")
				.getFullTrainIdentificationString());
	}

	@Test
	public void strongestReadableSimCardWins() throws Exception
	{
		// Trace: the strongest signals, -5 and -10, belong to a card without sim and to the empty
		// slot sim 0, so both are skipped. The -70 tie between sim 2 and sim 3 goes to sim 2,
		// which comes first.
		final SimCard card = flap("{\"cards\":[{\"sim\":1,\"signal\":-90,\"type\":\"umts\"},{\"sim\":2,\"signal\":-70,\"type\":\"LTE\","
				+ "\"provider\":\"T\"},{\"sim\":3,\"signal\":-70,\"type\":\"lte\"},{\"sim\":0,\"signal\":-10,\"type\":\"lte\"},"
				+ "{\"signal\":-5,\"type\":\"lte\"}]}").getSimCard();
		// the first of the two at -70; an empty slot (sim 0) and a card without sim do not count
		assertEquals(2, card.getSimId());
		assertEquals("T", card.getProvider());
		// types are read in lower case only
		assertEquals(SimCard.SimType.UNKNOWN, card.getType());
		// Lower-case umts is recognised as UMTS.
		assertEquals(SimCard.SimType.UMTS, flap("{\"cards\":[{\"sim\":1,\"signal\":-90,\"type\":\"umts\"}]}").getSimCard().getType());
		// An empty card list gives no card at all.
		assertNull(flap("{\"cards\":[]}").getSimCard());
	}

	@Test
	public void tickerMessageNeedsTextAndATime() throws Exception
	{
		// The message is trimmed. A blank message, or a visibleUntil of 0 or none, discards the
		// whole ticker message.
		assertEquals("Hallo", flap("{\"tickermessage\":{\"message\":\" Hallo \",\"visibleUntil\":5}}").getTickerMessage().message);
		assertNull(flap("{\"tickermessage\":{\"message\":\"  \",\"visibleUntil\":5}}").getTickerMessage());
		assertNull(flap("{\"tickermessage\":{\"message\":\"Hallo\",\"visibleUntil\":0}}").getTickerMessage());
		assertNull(flap("{\"tickermessage\":{\"message\":\"Hallo\"}}").getTickerMessage());
	}

	@Test
	public void aStationThatIsNoObjectFailsTheWholeFlap() throws Exception
	{
		// The second element of the array is the number 7, not an object.
		final String json = "{\"stations\":[{\"id\":1,\"name\":\"A\"},7]}";
		try
		{
			flap(json);
			fail();
		}
		catch (JSONException expected)
		{
			// the app keeps no flap from this answer
		}
		// The NoThrow variant returns null for the same input instead of throwing.
		assertNull(FlapInfo.fromJSONObjectNoThrow(new JSONObject(json)));
	}

	@Test
	public void equalWhenTrainStationsAndTickerAreTheSame() throws Exception
	{
		// base lacks its closing brace; each case appends either ticker or a bare '}'.
		final String base = "{\"type\":\"RE\",\"number\":\"4711\"," + STATIONS;
		final String ticker = ",\"tickermessage\":{\"message\":\"Hallo\",\"visibleUntil\":5}}";
		final FlapInfo info = flap(base + ticker);
		assertTrue(info.equals(flap(base + ticker)));
		assertTrue(flap(base + "}").equals(flap(base + "}")));
		// Equality covers the ticker message's presence and its text, a station's delay and the
		// train number.
		assertFalse(info.equals(flap(base + "}")));
		assertFalse(info.equals(flap(base + ticker.replace("Hallo", "Hello"))));
		assertFalse(info.equals(flap(base.replace("\"delay\":120", "\"delay\":180") + ticker)));
		assertFalse(info.equals(flap(base.replace("4711", "4712") + ticker)));
		// Only station A, and without its track: a change in the station list breaks equality too.
		assertFalse(info.equals(flap("{\"type\":\"RE\",\"number\":\"4711\",\"stations\":[{\"id\":1,\"name\":\"A\",\"lat\":1,\"lng\":2,"
				+ "\"approach\":1000,\"departure\":1060}]" + ticker)));
	}

	@Test
	public void flapShowsUntilTwoHoursAfterTheLastDepartureWithDelay() throws Exception
	{
		// The clock is fixed so that the boundary below falls on an exact second.
		SystemClock.setCurrentTimeMillis(10000000L * 1000);
		final long now = Flaps.now();
		final String last = "{\"stations\":[{\"id\":1,\"approach\":1},{\"id\":2,\"departure\":%d,\"delay\":300}]}";
		// Trace: the last departure plus its 300 s delay marks the end of the trip, and the flap
		// shows while now is before that end plus 7200. A departure of now - 7500 + 1 puts that
		// point at now + 1, so the flap shows; now - 7500 puts it at exactly now, so it is hidden.
		assertTrue(flap(String.format(last, now - 7200 - 300 + 1)).shouldShowInfoFlap());
		assertFalse(flap(String.format(last, now - 7200 - 300)).shouldShowInfoFlap());
		// Without stations there is no last departure and the flap stays hidden.
		assertFalse(flap("{\"stations\":[]}").shouldShowInfoFlap());
	}
}
