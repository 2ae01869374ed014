/*
 * Feeds location fixes and wifi scan results into the AsyncLinccer's environment. After each one
 * it calls Updateable.updateNow, leaving that to decide when to send. activate subscribes to both
 * sources and deactivate drops both, so the two must be called in pairs. Location callbacks arrive
 * on the main looper.
 */
package com.dravitra.api.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dravitra.api.UpdateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the phone's locations (gps and network providers) and wifi scan results to the linccer
 * while active; each change asks the Updateable to send the environment.
 */
public class LinccLocationManager implements LocationListener {

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context mContext;

    private final AsyncLinccer mLinccer;

    private final Updateable mUpdateable;

    private final LocationManager mLocationManager;

    private final WifiManager mWifiManager;

    /**
     * Runs when a scan completes: collects every BSSID of the latest results with the current
     * time, then asks for an update.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            List<String> bssids = new ArrayList<String>();
            for (ScanResult result : mWifiManager.getScanResults()) {
                bssids.add(result.BSSID);
            }
            mLinccer.onWifiChanged(bssids, System.currentTimeMillis());
            mUpdateable.updateNow();
        }
    };

    public LinccLocationManager(Context pContext, AsyncLinccer pLinccer, Updateable pUpdateable) {
        // The application context outlives any activity and is the one both registerReceiver and
        // unregisterReceiver use.
        mContext = pContext.getApplicationContext();
        mLinccer = pLinccer;
        mUpdateable = pUpdateable;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public AsyncLinccer getLinccer() {
        return mLinccer;
    }

    /**
     * Starts with the last known locations and a wifi scan.
     */
    public void activate() {
        for (String provider : PROVIDERS) {
            // Providers missing from the device are skipped, since requestLocationUpdates throws
            // for an unknown provider.
            if (mLocationManager.getAllProviders().contains(provider)) {
                // Updates come at most every 10000 ms and only after 10 m of movement, delivered
                // on the main looper.
                mLocationManager.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    // Feeds the cached fix now so the environment has a location before the first
                    // update arrives.
                    onLocationChanged(last);
                }
            }
        }
        mContext.registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The scan-results broadcast then reaches mWifiReceiver.
        mWifiManager.startScan();
    }

    public void deactivate() {
        mLocationManager.removeUpdates(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // so call this only after activate.
        mContext.unregisterReceiver(mWifiReceiver);
    }

    /**
     * Sends the current environment.
     */
    public void refreshLocation() throws UpdateException, IOException {
        mLinccer.updateEnvironment();
    }

    @Override
    public void onLocationChanged(Location pLocation) {
        mLinccer.onLocationChanged(pLocation.getProvider(), pLocation.getLatitude(), pLocation.getLongitude(),
                pLocation.getAccuracy(), pLocation.getTime());
        mUpdateable.updateNow();
    }
}
