/*
 * Holds the name, package name and icon of one listed app; all three are set once in the
 * constructor and only read afterwards.
 */
package com.dravitra.android.ui.controller;

import android.graphics.drawable.Drawable;

/**
 * An installed app as ApplicationSelectActivity lists it.
 */
public class ApplicationObject {

    private final String mName;
    private final String mPackageName;
    private final Drawable mIcon;

    public ApplicationObject(String pName, String pPackageName, Drawable pIcon) {
        mName = pName;
        mPackageName = pPackageName;
        mIcon = pIcon;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
