/*
 * Reads two network facts for the device: the mobile network type as a name, and a local IPv4
 * address found by walking all network interfaces.
 */
package com.dravitra.android.util;

import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkHelper {

    /**
     * Names of TelephonyManager's NETWORK_TYPE_ values, indexed by value.
     */
    private static final String[] NETWORK_TYPES = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
            "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE",
            "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR" };

    public static String getNetworkType(TelephonyManager pTelephonyManager) {
        int type = pTelephonyManager.getNetworkType();
        // A type outside the table, whether negative or past its last entry, becomes "UNKNOWN"
        // instead of throwing.
        return type >= 0 && type < NETWORK_TYPES.length ? NETWORK_TYPES[type] : "UNKNOWN";
    }

    /**
     * The first IPv4 address of this device that is not a loopback address.
     */
    public static String getDeviceIpAddress() throws IpAddressNotFoundException {
        try {
            // Interfaces and addresses are taken in the order the platform lists them, so with
            // several candidates the first one found wins.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure listing interfaces is wrapped, so callers handle only
            // IpAddressNotFoundException.
            throw new IpAddressNotFoundException(e);
        }
        throw new IpAddressNotFoundException("no non-loopback IPv4 address");
    }
}
