package com.dravitra.android;

import android.content.Context;

import com.dravitra.android.logic.content.ContentRegistry;

/**
 * Interface to allow different behaviour of application based on selected app-configuration.
 */
public abstract class AppVariant {

    /**
     * The class named here is loaded by reflection. It must be in the build, extend AppVariant and
     * have a public no-argument constructor.
     */
    private final static String IMPLEMENTATION_CLASS = "com.dravitra.android.AppVariantImpl";

    private final static AppVariant INSTANCE;
    static {
        try {
            final Class<?> appKindClass = Class.forName(IMPLEMENTATION_CLASS);
            INSTANCE = (AppVariant) appKindClass.newInstance();

        } catch (Throwable t) {
            // Any failure while loading or creating the variant becomes an
            // ExceptionInInitializerError. The first use of AppVariant then fails instead of
            // returning null.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Returns the single variant created when this class was first initialised.
     */
    public static AppVariant getInstance() {
        return INSTANCE;
    }

    /** Returns true if the application is supposed to be released on production servers. */
    public abstract boolean isProduction();

    /** Sets the right server, depending on what kind of application is created. */
    public abstract void selectServers();

    /** Returns the name of the content-provider where the access-controller data is stored. */
    public abstract String getPubkeyStoreProviderName();

    /** Returns the name of the content-provider where the history is stored. */
    public abstract String getHistoryProviderName();

    /** Returns true if this is a user-build of the final app. */
    public abstract boolean isReleaseBuild();

    /** Returns true if encryption should be used by default. This is not the user-driven setting of encryption! */
    public abstract boolean useCryptoByDefault();

    /** Returns a decal a user may use to identify version, build and possibly test state. */
    public abstract String getVersionDecal(Context pContext);

    public abstract ContentRegistry createContentRegistry(Context pContext);

    public abstract String getPackageName();
}
