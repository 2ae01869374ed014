/*
 * Holds one client's identity for Linccer requests, plus two static server URIs shared by every
 * instance. setServerUris must run before the first Linccer request, because request builds its
 * URL from getLinccerUri each time.
 */
package com.dravitra.api;

import java.util.UUID;

/**
 * Who a client is, and (shared by all clients) where the linking server and the file cache are.
 */
public class ClientConfig {

    /**
     * Static, so setting them redirects every ClientConfig and every Linccer at once.
     */
    private static String sLinccerUri;
    private static String sFileCacheUri;

    private final String mApplicationName;
    private final UUID mClientId;
    private final String mClientName;
    /**
     * Not final: Linccer.onPublicKeyChanged replaces it, and the next environment update sends the
     * new value.
     */
    private String mPublicKeyString;

    /**
     * The app id and mac key are not used by the protocol.
     */
    public ClientConfig(String pApplicationName, String pAppId, String pAppMacKey, UUID pClientId,
            String pClientName, String pPublicKeyString) {
        mApplicationName = pApplicationName;
        mClientId = pClientId;
        mClientName = pClientName;
        mPublicKeyString = pPublicKeyString;
    }

    public static void setServerUris(String pLinccerUri, String pFileCacheUri) {
        sLinccerUri = pLinccerUri;
        sFileCacheUri = pFileCacheUri;
    }

    public static String getLinccerUri() {
        return sLinccerUri;
    }

    public static String getFileCacheUri() {
        return sFileCacheUri;
    }

    /** Sent as User-Agent. */
    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * Identifies the client in every request path, below /clients/.
     */
    public UUID getClientId() {
        return mClientId;
    }

    public String getClientName() {
        return mClientName;
    }

    /** Base64 of the X.509 RSA key, null when none is distributed. */
    public String getPublicKeyString() {
        return mPublicKeyString;
    }

    public void setPublicKeyString(String pPublicKeyString) {
        mPublicKeyString = pPublicKeyString;
    }
}
