package com.google.android.exoplayer2.text.srt;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A representation of a subtitle in srt format.
 */
class SrtSubtitle implements Subtitle {

  private final String[] mTexts;
  private final long[] mTextTimes;
  /**
   * Sorted copy of all start and end times. Event indices refer to this array, not to mTextTimes.
   */
  private final long[] mTextTimesSorted;

  /**
   * @param texts The individual subtitle strings.
   * @param textTimes The subtitle timings. If there are n subtitle strings present, 2n times are
   *     expected, a start and an end time for each string.
   */
  SrtSubtitle(String[] texts, long[] textTimes) {
    mTexts = texts;
    mTextTimes = textTimes;
    mTextTimesSorted = Arrays.copyOf(mTextTimes, mTextTimes.length);
    Arrays.sort(mTextTimesSorted);
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    Assertions.checkArgument(timeUs >= 0);
    int index = Util.binarySearchCeil(mTextTimesSorted, timeUs, false, false);
    // With inclusive=false this is the first event time strictly after timeUs; C.INDEX_UNSET means no
    // later event is left.
    return index < mTextTimesSorted.length ? index : C.INDEX_UNSET;
  }

  @Override
  public int getEventTimeCount() {
    return mTextTimesSorted.length;
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < mTextTimesSorted.length);
    return mTextTimesSorted[index];
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    List<Cue> cues = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < mTextTimes.length; i += 2) {
      // A cue is active from its start time, inclusive, up to its end time, exclusive.
      if (mTextTimes[i] <= timeUs && timeUs < mTextTimes[i + 1]) {
        if (text.length() > 0) {
          // cues active at once show one below the other, joined like a cue's lines
          text.append("<br />");
        }
        text.append(mTexts[i / 2]);
      }
      // Cues come in order of their start times: none after one that starts later than timeUs is active.
      if (mTextTimes[i] > timeUs) {
        break;
      }
    }
    int textLength = text.length();
    if (textLength > 0 && text.charAt(textLength - 1) == '\n') {
      text.delete(textLength - 1, textLength);
    }
    // No Cue is added when no text matched, so the returned list can be empty.
    if (text.length() > 0) {
      cues.add(new Cue(text));
    }
    return cues;
  }

}
