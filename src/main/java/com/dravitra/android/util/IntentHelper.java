/*
 * Asks the PackageManager about intents: whether any activity resolves one and which icon stands
 * for it. It also checks whether an intent's uri belongs to one fixed content authority.
 */
package com.dravitra.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class IntentHelper {

    public static boolean isIntentResolvable(Intent pIntent, Context pContext) {
        return pContext.getPackageManager().resolveActivity(pIntent, 0) != null;
    }

    /**
     * The icon of the activity that handles the intent, or the app's own icon when none does.
     */
    public static Drawable getIconForIntent(Intent pIntent, Context pContext) {
        PackageManager pm = pContext.getPackageManager();
        try {
            // Throws NameNotFoundException when no activity matches, which falls back to the app
            // icon.
            return pm.getActivityIcon(pIntent);
        } catch (PackageManager.NameNotFoundException e) {
            return pContext.getApplicationInfo().loadIcon(pm);
        }
    }

    /**
     * True when the intent's uri (EXTRA_STREAM, else its data) is one of the OI file manager's
     * content uris.
     */
    public static boolean isOiFileManagerIntent(Intent pIntent) {
        // EXTRA_STREAM is checked first, so the data uri is used only when it is absent.
        Uri uri = pIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            uri = pIntent.getData();
        }
        // The constant comes first, so a uri without an authority gives false instead of throwing.
        return uri != null && "org.openintents.filemanager".equals(uri.getAuthority());
    }
}
