/*
 * Reads the whole response as text in the default charset, parses it as JSON and fills in the
 * video URL, encryption flag, poster URL and a subtitle list.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.JSONUtils;
import de.evlator.player_library.util.Log;
import de.evlator.player_library.widget.SubTitleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the video token response: video url, encryption flag, poster and subtitles.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskRequestToken extends HttpClientTask {

	private static final String PROP_SUBTITLE = "subtitles";
	private static final String PROP_POSTER = "poster";
	private static final String PROP_VIDEO_URL = "url";
	private static final String PROP_VIDEO_ENCRYPTED = "encrypted";
	private static final String PROP_VIDEO = "video";
	
	public boolean	isEncrypted;
	public String	videoUrl;
	public String	posterUrl;
	public ArrayList<SubTitleInfo> subtitles;

	/**
	 * Extracts the stream to a string, parses it as JSON and reads the video
	 * data and the subtitle list.
	 *
	 * @see de.evlator.player_library.net.http.HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		try {
			final String aToken = StreamUtil.getContent (aStream);
			final JSONObject aObj = new JSONObject (aToken);

			// getJSONObject and getString throw when video or its url is missing, which lands in
			// the catch and sets FailureProcessing; fields assigned before the throw keep their
			// values.
			final JSONObject aVideoObj = aObj.getJSONObject(PROP_VIDEO);
			
			if (aVideoObj != null) {
				videoUrl = aVideoObj.getString(PROP_VIDEO_URL);
				
				isEncrypted = JSONUtils.optBoolean (aVideoObj, PROP_VIDEO_ENCRYPTED);
				
				posterUrl = JSONUtils.getStringOrNull(aVideoObj, PROP_POSTER);
				
			}

			// A missing or empty subtitles array leaves subtitles untouched.
			final JSONArray aSubtitles = aObj.optJSONArray (PROP_SUBTITLE);
			if (aSubtitles != null && aSubtitles.length () > 0) {
				subtitles = new ArrayList<SubTitleInfo> ();
				for (int i = 0, m = aSubtitles.length (); i < m; i++) {
					// Entries the converter rejects with null are skipped and only logged, so
					// three entries with one rejected give a list of two; a non-object entry
					// throws instead and fails the task.
					final SubTitleInfo aInfo =
							SubTitleInfo.fromObjectNoThrow (aSubtitles.getJSONObject (i));
					if (aInfo != null) {
						subtitles.add (aInfo);
					}
				}
				if (subtitles.size () != aSubtitles.length ()) {
					Log.e (this, "Incorrect subtitleInfo count");
				}
				// A list with every entry rejected becomes null, so callers see null rather than
				// an empty list.
				if(subtitles.size() == 0) {
					subtitles = null;
				}
			}
		} catch (final Exception e) {
			Log.e (this, e);
			setErrorState (HttpClientTaskState.FailureProcessing);
		}
	}
}
