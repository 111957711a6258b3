/*
 * Parses the top-level menu JSON into three lists: header and footer entries built as BaseObject,
 * and main menu entries built as MainMenu. getMenuEntryByType scans the main menu list, and
 * addMainMenuEntry appends to that same list, so later lookups also see added entries.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.player_library.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
    private final static String PROP_HEADER = "header";
    private final static String PROP_FOOTER = "footer";
    private final static String PROP_MAIN_MENU = "mainmenu";

    private final static String TAG = "Menu";

    private Menu(@NonNull JSONObject aObj) throws JSONException {
        JSONArray aTmpList;

        // Each section is optional. If a key is present but not an array, or an element is not an
        // object, the whole Menu fails. Entries that fail to parse on their own are dropped; only
        // their fromJSONObjectNoThrow logs that.
        if (aObj.has(PROP_FOOTER)) {
            aTmpList = aObj.getJSONArray(PROP_FOOTER);

            BaseObject aTmpBO;
            for (int i = 0, nCount = aTmpList.length(); i < nCount; i++) {
                aTmpBO = BaseObject.fromJSONObjectNoThrow(aTmpList.getJSONObject(i));
                if (aTmpBO != null) {
                    this.aFooters.add(aTmpBO);
                }
            }
        }

        if (aObj.has(PROP_HEADER)) {
            aTmpList = aObj.getJSONArray(PROP_HEADER);

            BaseObject aTmpBO;
            for (int i = 0, nCount = aTmpList.length(); i < nCount; i++) {
                aTmpBO = BaseObject.fromJSONObjectNoThrow(aTmpList.getJSONObject(i));
                if (aTmpBO != null) {
                    this.aHeaders.add(aTmpBO);
                }
            }
        }

        if (aObj.has(PROP_MAIN_MENU)) {
            aTmpList = aObj.getJSONArray(PROP_MAIN_MENU);

            BaseObject aTmpBO;
            for (int i = 0, nCount = aTmpList.length(); i < nCount; i++) {
                // aTmpBO is typed as BaseObject, so the result is cast back to MainMenu before it
                // is stored; the cast holds because the value came from
                // MainMenu.fromJSONObjectNoThrow.
                aTmpBO = MainMenu.fromJSONObjectNoThrow(aTmpList.getJSONObject(i));
                if (aTmpBO != null) {
                    this.aMainMenus.add((MainMenu) aTmpBO);
                }
            }
        }
    }

    @NonNull
    private ArrayList<BaseObject> aHeaders = new ArrayList<>();
    @NonNull
    private ArrayList<BaseObject> aFooters = new ArrayList<>();
    @NonNull
    private ArrayList<MainMenu> aMainMenus = new ArrayList<>();


    @Nullable
    public static Menu fromJSONObject(@NonNull JSONObject aObj) throws JSONException {
        return new Menu(aObj);
    }

    @Nullable
    public static Menu fromJSONObjectNoThrow(@NonNull JSONObject aJSONObj) {
        Menu aTmp = null;

        try {
            aTmp = new Menu(aJSONObj);
        } catch (Throwable t) {
            Log.e(TAG, "Error creating menu from json");
        }

        return aTmp;
    }


    /**
     * The getters hand out the live lists, so changes a caller makes to them show up in this Menu.
     */
    @NonNull
    public ArrayList<BaseObject> getFooter() {
        return this.aFooters;
    }

    @NonNull
    public ArrayList<BaseObject> getHeader() {
        return this.aHeaders;
    }

    @NonNull
    public ArrayList<MainMenu> getMainMenus() {
        return this.aMainMenus;
    }

    @Nullable
    public MainMenu getMenuEntryByType(@NonNull String sType) {
        if (this.aMainMenus.size() > 0) {
            for (MainMenu aTmp : this.aMainMenus) {
                if (aTmp.getType().equals(sType)) {
                    return aTmp;
                }
            }
        }

        return null;
    }

    public void addMainMenuEntry(@NonNull MainMenu aEntry) {
        this.aMainMenus.add(aEntry);
    }

}
