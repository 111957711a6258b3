/*
 * Holds a language menu item built directly from label, alias and module plus two optional image
 * names, one for the active and one for the inactive state, and resolves them to cache files
 * through BaseObject.getImageFile.
 */
package de.evlator.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class MenuItemLanguage extends BaseObject {

    private String aImageNameActive;
    private String aImageNameInactive;

    public MenuItemLanguage(@NonNull String sLabel, @NonNull String sAlias, @NonNull String sModule,
                            @Nullable String sImageActive, @Nullable String sImageInactive) {
        super(sLabel, sAlias, sModule);
        this.aImageNameActive = sImageActive;
        this.aImageNameInactive = sImageInactive;
    }

    @Nullable
    public String getImageNameActive() {
        return this.aImageNameActive;
    }

    @Nullable
    public String getImageNameInactive() {
        return this.aImageNameInactive;
    }

    @Nullable
    public String getImageName(Type aType) {
        String s = null;
        switch (aType) {
            case ACTIVE:
                s = this.aImageNameActive;
                break;
            case INACTIVE:
                s = this.aImageNameInactive;
                break;
        }
        return s;
    }

    @Nullable
    public File getImageFile(Type aType) {
        String sImageName = getImageName(aType);
        return (sImageName != null) ? getImageFile(sImageName) : null;
    }

    /**
     * True only when an image name exists for the state and the file it maps to is a regular file.
     */
    public boolean hasImageCache(Type aType) {
        File aTestFile = getImageFile(aType);
        return (aTestFile != null && aTestFile.isFile() && aTestFile.exists());
    }


    public enum Type {
        ACTIVE,
        INACTIVE,
        NUM_TYPES
    }
}
