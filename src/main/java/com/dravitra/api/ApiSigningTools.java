/*
 * Signs request data with a shared key. Both strings are UTF-8 encoded, the key is used as the
 * HMAC-SHA1 secret, and the 20-byte MAC is returned as base64 text.
 */
package com.dravitra.api;

import com.dravitra.data.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiSigningTools {

    /**
     * HMAC-SHA1 of the data under the key, base64 encoded.
     */
    public static String digest(String pData, String pKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(pKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeBytes(mac.doFinal(pData.getBytes(StandardCharsets.UTF_8)));
    }
}
