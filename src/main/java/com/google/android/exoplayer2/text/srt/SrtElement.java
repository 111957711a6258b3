package com.google.android.exoplayer2.text.srt;

/**
 * One SubRip caption: its start and end time in microseconds and its text.
 */
class SrtElement {

    final long startTime;
    final long endTime;
    final String text;

    SrtElement(long startTimeUs, long endTimeUs, String text) {
        this.startTime = startTimeUs;
        this.endTime = endTimeUs;
        this.text = text;
    }
}
