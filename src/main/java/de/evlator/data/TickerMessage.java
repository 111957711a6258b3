/*
 * Holds one ticker line with its visibleUntil value, built only by fromJSONObjectNoThrow, which
 * rejects entries without usable text or with a non-positive visibleUntil.
 */
package de.evlator.data;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.utils.JSONUtils;

import org.json.JSONObject;

public class TickerMessage {

    @NonNull
    @Size(min = 1)
    public final String message;

    @IntRange(from = 1)
    public final int visibleUntil;

    private TickerMessage(@NonNull @Size(min = 1) String message, @IntRange(from = 1) int visibleUntil) {
        this.message = message;
        this.visibleUntil = visibleUntil;
    }

    @Nullable
    static TickerMessage fromJSONObjectNoThrow(@NonNull JSONObject json) {
        String message = JSONUtils.getString(json, PROP_MESSAGE);
        if (message != null) {
            message = message.trim();
        }
        if (message == null || message.length() == 0) {
            return null;
        }

        int visibleUntil = JSONUtils.getInt(json, PROP_VISIBLE_UNTIL, 0);
        if (visibleUntil <= 0) {
            return null;
        } else {
            return new TickerMessage(message, visibleUntil);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj == this) || (obj instanceof TickerMessage) && visibleUntil == ((TickerMessage) obj).visibleUntil &&
                TextUtils.equals(message, ((TickerMessage) obj).message);
    }

    private static final String PROP_MESSAGE = "message";

    private static final String PROP_VISIBLE_UNTIL = "visibleUntil";
}
