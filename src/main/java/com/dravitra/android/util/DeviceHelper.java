/*
 * Collects device build properties and telephony details into one JSONObject for reporting. A
 * JSONException stops further keys from being added, but the partly filled object is still
 * returned. If no IP address can be found, the device-ip key is left out and the failure is only
 * logged.
 */
package com.dravitra.android.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelper {
    
    private static final String LOG_TAG = DeviceHelper.class.getSimpleName();

    /**
     * Requires a Context that can provide the telephony system service, because its result is used
     * without a null check.
     */
    public static JSONObject getDeviceInfo(final Context pContext) {
        final JSONObject parameters = new JSONObject();
        try {
            parameters.put("BRAND", Build.BRAND);
            parameters.put("DEVICE", Build.DEVICE);
            parameters.put("MODEL", Build.MODEL);
            parameters.put("BOARD", Build.BOARD);
            parameters.put("CPU_ABI", Build.CPU_ABI);
            parameters.put("DISPLAY", Build.DISPLAY);
            parameters.put("FINGERPRINT", Build.FINGERPRINT);
            parameters.put("HOST", Build.HOST);
            parameters.put("ID", Build.ID);
            parameters.put("MANUFACTURER", Build.MANUFACTURER);
            parameters.put("FINGERPRINT", Build.FINGERPRINT);
            parameters.put("PRODUCT", Build.PRODUCT);
            parameters.put("TAGS", Build.TAGS);
            parameters.put("TYPE", Build.TYPE);
            parameters.put("USER", Build.USER);
            parameters.put("TAGS", Build.TAGS);

            final TelephonyManager telManager = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            parameters.put("network-type", NetworkHelper.getNetworkType(telManager));

            parameters.put("network-operator", telManager.getNetworkOperatorName());

            parameters.put("deviceip", NetworkHelper.getNetworkType(telManager));
            // This inner try keeps a missing IP address from skipping the outer return path. Only
            // the device-ip entry is lost.
            try {
                parameters.put("device-ip", NetworkHelper.getDeviceIpAddress());
            } catch (IpAddressNotFoundException e) {
                Logger.e(LOG_TAG, e.toString());
            }

        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.toString());
        }
        return parameters;
    }
}
