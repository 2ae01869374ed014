/*
 * Runs a background loop that keeps the server-side client state in step with the local Client.
 * About every 30 seconds it pushes name, channel and public-key changes to the linccer and
 * refreshes the location. The constructor activates the location manager with this object as its
 * Updateable, so updateNow can cut a sleep short. onMainPause and onMainResume share a timestamp
 * with the loop, which pauses and disconnects after a minute in the background. shutdown ends the
 * loop, which then disconnects and deactivates location.
 */
package com.dravitra.android;

import android.content.Context;
import android.util.Log;

import com.dravitra.android.util.Logger;
import com.dravitra.api.UpdateException;
import com.dravitra.api.android.AsyncLinccer;
import com.dravitra.api.android.LinccLocationManager;
import com.dravitra.api.android.Updateable;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class EnvironmentUpdater extends Thread implements Updateable {

    public interface Client {

        AsyncLinccer getLinccer();

        String getName();

        String getChannel();

        boolean useEncryption();

        boolean areKeysOk();

        boolean distributePubKey();

        String getPublicKeyString();
    }

    private final Client mClient;

    private final LinccLocationManager mLocationManager;

    private static final String LOG_TAG = EnvironmentUpdater.class.getSimpleName();

    /**
     * These flags are volatile because the loop thread reads them while callers on other threads
     * write them.
     */
    private volatile boolean mDone = false;

    private volatile boolean mPaused = false;

    /**
     * Time in milliseconds when the main UI was hidden, or 0 while it is visible.
     */
    private volatile long mMainPausedTime = 0;

    public EnvironmentUpdater(Client pClient, Context pContext) {
        mClient = pClient;
        mLocationManager = new LinccLocationManager(pContext, mClient.getLinccer(), this);
        mLocationManager.activate();
    }

    @Override
    public void run() {
        while (!mDone) {
            try {
                // While paused nothing is sent, but the loop keeps sleeping and waking so that
                // unpause can resume it.
                if (!mPaused) {
                    checkNameChanged();
                    checkChannelChanged();
                    checkKeyChanged();
                    mLocationManager.refreshLocation();
                }
            } catch (ClientProtocolException e) {
                Logger.e(LOG_TAG, e); // TODO: real error
            } catch (UpdateException e) {
                Logger.e(LOG_TAG, e); // TODO: real error
            } catch (IOException e) {
                Logger.e(LOG_TAG, e); // TODO: real error
            }
            try {
                // An interrupt from updateNow, unpause or shutdown ends the sleep early, so the
                // next check runs at once.
                sleep(30000);
            } catch (InterruptedException e) {
            }
            // pause if we have been in background for more than a minute
            if (mMainPausedTime != 0 && (System.currentTimeMillis() - mMainPausedTime) > 60000) {
                // Example: hidden at time t and checked at t+90000, the loop pauses and
                // disconnects. This repeats each round until onMainResume resets the time to 0.
                pause();
                try {
                    mLocationManager.getLinccer().disconnect();
                } catch (UpdateException e) {
                    Logger.e(LOG_TAG, e);
                }
            }
        }

        // After the loop ends, the linccer is disconnected before location updates are
        // deactivated.
        try {
            mLocationManager.getLinccer().disconnect();
        } catch (UpdateException e) {
            e.printStackTrace();
        }
        mLocationManager.deactivate();
        Log.v(LOG_TAG, "- done");
    }

    @Override
    public void updateNow() {
        this.interrupt();
    }

    public void shutdown() {
        mDone = true;
        this.interrupt();
        try {
            // Waits at most 2 seconds for the loop to finish, so the thread may still be running
            // when this returns.
            this.join(2000);
        } catch (InterruptedException e) {
            // nothing here
        }
    }

    public void onMainPause() {
        // remember the time the main UI was hidden
        mMainPausedTime = System.currentTimeMillis();
    }

    public void onMainResume() {
        mMainPausedTime = 0;
        // unpause also interrupts the sleep, so syncing resumes at once rather than up to 30
        // seconds later.
        unpause();
    }

    private void checkNameChanged() {
        String oldName;
        String newName = mClient.getName();
        oldName = mLocationManager.getLinccer().getClientName();
        if (newName != oldName) {
            try {
                mLocationManager.getLinccer().onClientNameChanged(newName);
            } catch (ClientProtocolException e) {
                Logger.e(LOG_TAG, e);
            } catch (UpdateException e) {
                Logger.e(LOG_TAG, e);
            } catch (IOException e) {
                Logger.e(LOG_TAG, e);
            }
        }
    }

    private void checkChannelChanged() {
        String oldChannel;
        String newChannel = mClient.getChannel();
        oldChannel = mLocationManager.getLinccer().getChannel();
        if (newChannel != oldChannel) {
            try {
                mLocationManager.getLinccer().onChannelChanged(newChannel);
            } catch (ClientProtocolException e) {
                Logger.e(LOG_TAG, e);
            } catch (UpdateException e) {
                Logger.e(LOG_TAG, e);
            } catch (IOException e) {
                Logger.e(LOG_TAG, e);
            }
        }
    }

    private void checkKeyChanged() {
        boolean encryptionEstablished;
        String oldKey = null;
        String newKey = mClient.getPublicKeyString();

        oldKey = mLocationManager.getLinccer().getClientConfig().getPublicKeyString();
        encryptionEstablished = mLocationManager.getLinccer().getClientConfig().getPublicKeyString() != null;

        boolean keysOk = mClient.areKeysOk();
        // With encryption off or key distribution disabled the target is no key, so any key still
        // in the client config gets cleared.
        if (!mClient.useEncryption() || !mClient.distributePubKey()) {
            keysOk = false;
            newKey = null;
        }
        
        // Example: the config holds key K but encryption is off, so established is true and keysOk
        // is false. The key is set to null and the change is announced. On the next round both are
        // false and both keys are null, so nothing is sent.
        if (encryptionEstablished != keysOk || newKey != oldKey) {
            try {
                mLocationManager.getLinccer().getClientConfig().setPublicKeyString(newKey);
                mLocationManager.getLinccer().onPublicKeyChanged(newKey);
            } catch (ClientProtocolException e) {
                Logger.e(LOG_TAG, e);
            } catch (UpdateException e) {
                Logger.e(LOG_TAG, e);
            } catch (IOException e) {
                Logger.e(LOG_TAG, e);
            }
        }
    }

    private void pause() {
        mPaused = true;
    }

    private void unpause() {
        mPaused = false;
        interrupt();
    }

}
