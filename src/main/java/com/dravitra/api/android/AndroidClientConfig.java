/*
 * Sets the shared server URIs that every ClientConfig and Linccer use; call it before the first
 * request.
 */
package com.dravitra.api.android;

import com.dravitra.api.ClientConfig;

public class AndroidClientConfig {

    public static void useProductionServers() {
        ClientConfig.setServerUris("http://api.linccer.example", "http://api.filecache.example");
    }
}
