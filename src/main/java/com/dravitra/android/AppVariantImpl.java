/*
 * Supplies the production configuration that AppVariant loads by reflection: production servers,
 * fixed provider and package names, encryption off by default and a CommonContentRegistry. Whether
 * the build is a release is read once at class load from a BuildConfig DEBUG flag, and that flag
 * drives both isReleaseBuild and the version decal.
 */
package com.dravitra.android;

import android.content.Context;
import android.os.Environment;

import com.dravitra.android.logic.content.CommonContentRegistry;
import com.dravitra.android.logic.content.ContentRegistry;
import com.dravitra.android.util.StartUpHelper;
import com.dravitra.api.android.AndroidClientConfig;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Configures the application variant used for building the release for Android Market.
 */
public class AppVariantImpl extends AppVariant {

    private static final boolean IS_RELEASE;
    static {
        // Defaults to debug, so if the BuildConfig class or its DEBUG field cannot be read, the
        // build does not count as a release.
        boolean isDebug = true;
        try {
            Class<?> cls = Class.forName("com.lanteto.dravitra.BuildConfig");
            Field field = cls.getField("DEBUG");
            isDebug = (Boolean) field.get(null);
        } catch (Throwable t) {
            // simply ignore errors here - there may be no com.lanteto.dravitra.BuildConfig class
        }
        IS_RELEASE = !isDebug;
    };

    public boolean isProduction() {
        return true;
    }

    public void selectServers() {
        AndroidClientConfig.useProductionServers();
    }

    @Override
    public String getPubkeyStoreProviderName() {
        return "lanteto.dravitra.keystore";
    }

    @Override
    public String getHistoryProviderName() {
        return "lanteto.dravitra.history";
    }

    @Override
    public boolean isReleaseBuild() {
        return IS_RELEASE;
    }

    @Override
    public boolean useCryptoByDefault() {
        return false;
    }

    @Override
    public String getVersionDecal(final Context pContext) {
        try {
            // catch ANY exception here since we cannot allow this check to fail!
            String decal = "production " +
                    (isReleaseBuild() ? "release " : "debug ") +
                    StartUpHelper.getVersionCode(pContext);
            if (isReleaseBuild()) {
                final String fullPackageName = pContext.getPackageName();
                // Release builds show the decal only when the external storage root holds a marker
                // file named after the package name plus ".TESTING_DEVICE"; otherwise the decal is
                // empty.
                final File secretMarkerFile = new File(Environment.getExternalStorageDirectory(),
                        fullPackageName + ".TESTING_DEVICE");
                if (secretMarkerFile.exists()) {
                    return decal;
                }
                return "";
            } else {
                return decal;
            }
        } catch (Throwable t) {
            // Any failure, such as a failed version lookup or unavailable storage, yields an empty
            // decal instead of an exception.
            return ""; // protect against exceptions ANY cost!
        }
    }

    @Override
    public ContentRegistry createContentRegistry(final Context pContext) {
        return new CommonContentRegistry(pContext);
    }

    @Override
    public String getPackageName() {
        return "com.lanteto.dravitra";
    }
}
