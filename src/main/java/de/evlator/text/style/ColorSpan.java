package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Sets the text color to something other than
 * the default text color.
 */
public class ColorSpan extends CharacterStyle {
    private int aColor;

    public ColorSpan(int color) {
        aColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(aColor);
    }

    public int getColor() {
        return aColor;
    }

    /**
     * Takes effect only when the text is drawn again.
     */
    public void setColor(int color) {
        aColor = color;
    }
}
