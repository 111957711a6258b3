/*
 * Holds a URL together with a flag marking it as the initial web site, and lets both pass through
 * a Parcel. writeToParcel writes the string and then the flag as an int. The private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package de.evlator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UrlHistoryItem implements Parcelable {
    private String url;
    private boolean isInitialWebSite;

    public UrlHistoryItem(String url) {
        this.url = url;
        this.isInitialWebSite = false;
    }

    public UrlHistoryItem(String url, boolean isInitialWebSite) {
        this.url = url;
        this.isInitialWebSite = isInitialWebSite;
    }

    public String getUrl() {
        return url;
    }

    public boolean isInitialWebSite() {
        return isInitialWebSite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        // The flag is stored as 1 or 0, and reading treats only 1 as true.
        out.writeInt(isInitialWebSite ? 1 : 0);
    }

    public static final Creator<UrlHistoryItem> CREATOR
            = new Creator<UrlHistoryItem>() {
        @Override
        public UrlHistoryItem createFromParcel(Parcel in) {
            return new UrlHistoryItem(in);
        }

        @Override
        public UrlHistoryItem[] newArray(int size) {
            return new UrlHistoryItem[size];
        }
    };

    private UrlHistoryItem(Parcel in) {
        url = in.readString();
        isInitialWebSite = in.readInt() == 1;
    }
}
