/*
 * Builds a menu entry from JSON on top of the fields BaseObject reads, adding an optional infoflap
 * boolean and a list of child entries, each parsed by BaseObject.fromJSONObjectNoThrow. Callers
 * choose between fromJSONObject, which passes JSONException on, and fromJSONObjectNoThrow, which
 * logs and returns null.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends BaseObject {
    private final static String PROP_INFOFLAP = "infoflap";
    private final static String PROP_CHILDREN = "children";

    private final static String TAG = "MainMenu";

    /**
     * Field initializers run right after super(oJSON), so aChildren already exists when the loop
     * adds to it. A child that fails to parse is logged and skipped, but an element that is not an
     * object makes getJSONObject throw and fails the whole entry.
     */
    private MainMenu(@NonNull JSONObject oJSON) throws JSONException {
        super(oJSON);

        if (oJSON.has(PROP_INFOFLAP)) {
            this.isInfoFlap = oJSON.getBoolean(PROP_INFOFLAP);
        }

        if (oJSON.has(PROP_CHILDREN)) {
            final JSONArray children = oJSON.getJSONArray(PROP_CHILDREN);
            if (children.length() > 0) {
                BaseObject oTmpObj;
                for (int i = 0, nCount = children.length(); i < nCount; i++) {
                    oTmpObj = BaseObject.fromJSONObjectNoThrow(children.getJSONObject(i));
                    if (oTmpObj != null) {
                        this.aChildren.add(oTmpObj);
                    } else {
                        Log.e(TAG, "Error creating child");
                    }
                }
            }
        }
    }

    /**
     * Stays false unless the JSON carries infoflap; a non-boolean value under that key throws.
     */
    private boolean isInfoFlap = false;
    @NonNull
    private ArrayList<BaseObject> aChildren = new ArrayList<>();


    @Nullable
    public static MainMenu fromJSONObject(@NonNull JSONObject oJSON) throws JSONException {
        return new MainMenu(oJSON);
    }

    @Nullable
    public static MainMenu fromJSONObjectNoThrow(@NonNull JSONObject oJSON) {
        MainMenu oMainMenu = null;

        try {
            oMainMenu = new MainMenu(oJSON);
        } catch (Throwable t) {
            Log.e(TAG, "Error creating MainMenu");
        }

        return oMainMenu;
    }


    public boolean isInfoFlap() {
        return this.isInfoFlap;
    }

    @NonNull
    public ArrayList<BaseObject> getChildren() {
        return this.aChildren;
    }

    public void setChildren(@NonNull ArrayList<BaseObject> aChildren) {
        this.aChildren = aChildren;
    }
}
