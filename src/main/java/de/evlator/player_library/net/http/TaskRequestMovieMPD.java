/*
 * Pulls XML events from the response and stores in aContentId the first content-id text reached
 * through the nested element path, leaving it null when none is found.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Tries to to parse a marlin ContentID from the MPD Request.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskRequestMovieMPD extends HttpClientTask {

	public String aContentId;
	/**
	 * Set only when the document does not start with an MPD element; that case leaves the task
	 * state unchanged.
	 */
	public String outMessage;
	
	/**
	 * Searches passed stream for <MarlinContentId>.. and saves the inner text in aContentId. 
	 * 
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		try {
			
			// MPD => Period => AdaptationSet => ContentProtection => MarlinContentIds => MarlinContentId
			// so, we step through these XML elements until we find the data
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser(); 
			// Element names are compared exactly as written, so the mas: prefix must match
			// literally.
			parser.setInput( aStream, "UTF-8" );
			
			// fast forward to first element in document
			if (parser.next() == XmlPullParser.START_TAG && "MPD".equals(parser.getName()))  {
				
				// Each nested do-while advances one event at a time, descends when it meets the
				// expected child start tag, and leaves at that element's matching end tag, so
				// sibling elements are passed through event by event.
				do {
					parser.next();
					if (isStartTag(parser, "Period")) {
						do {
							parser.next();
							if (isStartTag(parser, "AdaptationSet")) {
								do {
									parser.next();
									if (isStartTag(parser, "ContentProtection")) {
										do {
											parser.next();
											if (isStartTag(parser, "mas:MarlinContentIds")) {
												do {
													parser.next();
													if (isStartTag(parser, "mas:MarlinContentId")) {
														do {
															parser.next();
															// getText is null for start and end tags, so the
															// first event after the start tag that carries
															// non-empty text becomes the id and ends parsing at
															// once.
															if(parser.getText() != null && !parser.getText().isEmpty()) {
																aContentId = parser.getText();
																return;
															}
														} while (!isEndTag(parser, "mas:MarlinContentId"));
													}
												} while (!isEndTag(parser, "mas:MarlinContentIds"));
											}
										} while (!isEndTag(parser, "ContentProtection"));
									}
								} while (!isEndTag(parser, "AdaptationSet"));
							}
						} while (!isEndTag(parser, "Period"));
					}
				} while (!isEndTag(parser, "MPD"));
				
			} else {
				outMessage = "Error reading MPD-File, inputStream does not contain a valid media presentation description";
			}
		} catch (final Exception e) {
			// Parser and I/O errors are logged and turned into FailureProcessing instead of
			// propagating.
			Log.e (this, e);
			setErrorState (HttpClientTaskState.FailureProcessing);
		}		
	}
	
	/**
	 * Both helpers test the parser's current event without advancing it.
	 */
	private boolean isStartTag( final XmlPullParser xpp, String xmlTag ) throws XmlPullParserException  {
		return ( xpp.getEventType() == XmlPullParser.START_TAG ) && ( xmlTag.equals( xpp.getName() ) );
	}
	
	private boolean isEndTag( final XmlPullParser xpp, String xmlTag ) throws XmlPullParserException  {
		return ( xpp.getEventType() == XmlPullParser.END_TAG ) && ( xmlTag.equals( xpp.getName() ) );
	}
}
