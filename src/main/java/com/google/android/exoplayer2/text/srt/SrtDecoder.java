package com.google.android.exoplayer2.text.srt;

import android.text.TextUtils;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;

import de.evlator.player_library.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple SubRip parser.
 *
 */
public class SrtDecoder extends SimpleSubtitleDecoder {

    private static final String TAG = "SrtDecoder";

    // RegEx to identify Subtitle Timestamps and Identifier
    private static final String SRT_TIMESTAMP_STRING = "(\\d+:)?[0-5]\\d:[0-5]\\d\\,\\d{3}";
    /**
     * Matches every line that does not contain "-->", which is how index lines are told apart from
     * timing lines.
     */
    private static final String SRT_IDENTIFIER_STRING = "^(?!.*(-->)).*$";
    private static final String SRT_SUBTITLE_IDX_STRING = "[0-9]";
    private static final Pattern SRT_TIMESTAMP = Pattern.compile(SRT_TIMESTAMP_STRING);
    private static final Pattern SRT_IDENTIFIER = Pattern.compile(SRT_IDENTIFIER_STRING);
    private static final Pattern SRT_SUBTITLE_IDX = Pattern.compile(SRT_SUBTITLE_IDX_STRING);

    // Generic Parameter
    private boolean mDecodeEntities;

    public SrtDecoder() {
        // Cue text created through the public constructor always has its entities decoded.
        this(true);
    }

    /**
     * @param decodeEntities Whether to decode HTML entities in the cue text
     */
    private SrtDecoder(boolean decodeEntities) {
        super(TAG);
        mDecodeEntities = decodeEntities;
    }

    @Override
    protected SrtSubtitle decode(byte[] bytes, int length, boolean reset) throws SubtitleDecoderException {

        Log.e(TAG, "decode()");
        ArrayList<SrtElement> srtElements = new ArrayList<>();
        String line; /* the current line of the SRT */
        int curLine = 0;
        BufferedReader srtData = null;
        try {
            srtData = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes, 0, length), "UTF-8"));
        } catch (Throwable e) {
            throw new SubtitleDecoderException(e.getMessage());
        }
        try {
            while ((line = srtData.readLine()) != null) {
                if (curLine == 0 && line.startsWith("\uFEFF")) {
                    /* skip the UTF-8 byte-order mark before the first line */
                    line = line.substring(1);
                }
                line = line.trim();
                curLine++;

                if (line.isEmpty()) {
                    /* we have finished reading the current subtitle, we skip the
                       unnecessary 2nd empty line of the SRT*/
                    line = srtData.readLine();
                    continue;
                }

                /* the first line is the caption number, we make sure that this line
                 * is a number and so that our file has the expected format */
                Matcher matcherIdentifier = SRT_IDENTIFIER.matcher(line);
                // Any line without "-->" counts as an index line. The timing is then read from the
                // next line; without an index, this line must itself be the timing line.
                if (matcherIdentifier.find()) {
                    /* We expect here the Subtitle Index */
                    Integer.parseInt(line);

                    /* we read the next line that contains the time */
                    line = srtData.readLine();
                    curLine++;
                } else {
                    /* In some subtitle files there is no Subtitle Number */
                    Log.w(this, "Missing CaptionNumber at line " + curLine);
                }

                line = line.trim();
                Matcher matcherTimeStamp = SRT_TIMESTAMP.matcher(line);
                if (!matcherTimeStamp.find()) {
                    throw new SubtitleDecoderException("Expected caption start time: " + line);
                }
                /* parse the start time of the current caption */
                long captionStartTime = parseTimestampUs(matcherTimeStamp.group());

                // The second find() resumes after the first match, so the end time is the next
                // timestamp on the same line, as in "00:00:01,000 --> 00:00:04,500".
                if (!matcherTimeStamp.find()) {
                    throw new SubtitleDecoderException("Expected caption end time: " + line);
                }
                /* parse the end time of the current caption */
                long captionEndTime = parseTimestampUs(matcherTimeStamp.group());

                /* All the remaining lines are the captions to display, concatenate them with <br> tag */
                String cueText = "";
                do {
                    line = srtData.readLine();
                    if ((line == null) || line.isEmpty()) {
                        /* we have finished reading the current caption. */
                        break;
                    }
                    curLine++;
                    // Lines are joined with "<br />", and the separator is only added once cueText
                    // holds text, so a cue never starts with a break.
                    if (!TextUtils.isEmpty(cueText)) {
                        cueText += "<br />";
                    }
                    cueText += processCueText(line.trim());
                } while (true);
                /* add the subtitle to the subtitles array list */
                srtElements.add(new SrtElement(captionStartTime, captionEndTime, cueText));

            }
            srtData.close();
        } catch (IOException | NumberFormatException e) {
            throw new SubtitleDecoderException("");
        }

        /* put all the parsed data into theses arrays and create de Subtitle object, which is returned */
        String[] srtText = new String[srtElements.size()];
        // Times are interleaved as start/end pairs: cue i uses indices 2i and 2i+1, which is the
        // layout SrtSubtitle expects.
        long[] srtTextTimeUs = new long[srtElements.size() * 2];
        for (int i = 0; i < srtElements.size(); i++) {
            final int j = i * 2;
            SrtElement curSrtElement = srtElements.get(i);
            srtTextTimeUs[j] = curSrtElement.startTime;
            srtTextTimeUs[j + 1] = curSrtElement.endTime;
            srtText[i] = curSrtElement.text;
        }
        return new SrtSubtitle(srtText, srtTextTimeUs);
    }

    /**
     * Parses the start and end timestamp of the subtitle
     *
     * @param timeString The input should be formatted as "00:02:31,462"
     * @return The time in Microseconds
     * @throws NumberFormatException if the string does not contain a long
     */
    private static long parseTimestampUs(String timeString) throws NumberFormatException {
        // The hour field is optional, so both "02:31,462" and "00:02:31,462" are accepted.
        if (!timeString.matches(SRT_TIMESTAMP_STRING)) {
            throw new NumberFormatException("has invalid format");
        }

        // split the string into its different fields
        String[] secondsParts = timeString.split("\\,", 2);

        // handle seconds
        long seconds = 0;
        // Fields are folded in base 60: "01:02:03" gives (1*60+2)*60+3 = 3723 seconds.
        String[] timeFields = secondsParts[0].split(":");
        for (String timeField : timeFields) {
            seconds = seconds * 60 + Long.parseLong(timeField);
        }

        // Seconds become milliseconds, the millisecond field is added, and the sum becomes
        // microseconds: 3723 s and "462" give (3723000+462)*1000 = 3723462000 us.
        return ((seconds * 1000) + Long.parseLong(secondsParts[1])) * 1000;
    }

    private String processCueText(String textString) {
        if (mDecodeEntities) {
            // "&amp;" is replaced last, so "&amp;lt;" ends up as the literal "&lt;" and not as
            // "<".
            textString = textString.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&");
        }
        return textString;
    }

}
