/*
 * Repeatedly asks the linccer which clients share a group and passes each answer, minus this
 * device, to a listener as Peer objects. start launches a worker thread and stop ends it and
 * aborts a running peek; each returns false when there was nothing to do. The worker feeds the
 * group_id of each answer into its next peek call.
 */
package com.dravitra.android;

import android.content.Context;

import com.dravitra.android.util.Logger;
import com.dravitra.api.ClientActionException;
import com.dravitra.api.Linccer;
import com.dravitra.api.android.AsyncLinccer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Peeker {

    private static final String LOG_TAG = Peeker.class.getSimpleName();

    public interface PeekerListener {
        void onPeek(List<Peer> pGroup);
    }

    public class PeekerWorker extends Thread {

        private boolean mDone = false;

        @Override
        public void run() {
            while (!mDone) {
                try {
                    Logger.v(LOG_TAG, "peeking @" + new Date().toGMTString());
                    // mGroupId starts null, so the first call passes null; later calls pass the id
                    // from the previous answer.
                    JSONObject result = mLinccer.peek(mGroupId);
                    Logger.v(LOG_TAG, "result @" + new Date().toGMTString());
                    if (result != null) {
                        JSONArray group = result.getJSONArray("group");
                        sendUpdate(group);
                        mGroupId = result.getString("group_id");
                    }
                } catch (ClientActionException e) {
                    Logger.v(LOG_TAG, "exception @" + new Date().toGMTString());
                    // After a failed peek the worker waits an extra 5 seconds before the usual 100
                    // ms pause, so a failing server is not polled nonstop.
                    DravitraErrorReporter.getInstance().notify(e);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                    }
                } catch (JSONException e) {
                    DravitraErrorReporter.getInstance().notify(e);
                }
                try {
                    // An interrupt from shutdown cuts this pause short, so the loop checks mDone
                    // promptly.
                    sleep(100);
                } catch (InterruptedException e) {
                }
            }
            Logger.v(LOG_TAG, "- done");
        }

        private void shutdown() {
            mDone = true;
            this.interrupt();
        }
    }

    private PeekerListener mListener;

    private Linccer mLinccer;

    private String mGroupId = null;

    private PeekerWorker mWorker;

    private Context mContext;

    public Peeker(Linccer pLinccer, Context pContext) {
        mLinccer = pLinccer;
        mContext = pContext;
    }

    public void setPeekerListener(PeekerListener pListener) {
        mListener = pListener;
    }

    /**
     * Synchronized with stop so only one worker is held at a time; calling start again while one
     * is held returns false.
     */
    public synchronized boolean start() {
        if (mWorker == null) {
            mWorker = new PeekerWorker();
            mWorker.start();
            return true;
        }
        return false;
    }

    public synchronized boolean stop() {
        if (mWorker != null) {
            Logger.v(LOG_TAG, "Peeker shutdown, interrupting");
            mWorker.shutdown();
            // abortPeek ends a peek still in progress so the worker can reach its mDone check.
            // Clearing the field lets a later start create a new worker.
            if (mLinccer != null) {
                mLinccer.abortPeek();
            }
            mWorker = null;
            return true;
        } else {
            return false;
        }
    }

    private void sendUpdate(final JSONArray pGroup) {
        // Without a listener the group is not deserialized and the result is dropped.
        if (mListener != null) {
            mListener.onPeek(deserializePeers(pGroup));
        }
    }

    private List<Peer> deserializePeers(final JSONArray pJsonPeers) {
        // A null or empty array yields an empty list.
        if (pJsonPeers == null || pJsonPeers.length() == 0) {
            return new ArrayList<Peer>(0);
        }
        List<Peer> newGroup = new ArrayList<Peer>(pJsonPeers.length() - 1);
        
        final String myOwnClientID = AsyncLinccer.getClientIdFromSharedPreferences(mContext);
        
        for (int jsonIndex = 0; jsonIndex < pJsonPeers.length(); jsonIndex++) {
            try {
                JSONObject item = pJsonPeers.getJSONObject(jsonIndex);

                final String clientID = item.getString(Keywords.Json.ID);
                // The entry whose id equals this device's stored client id is left out of the
                // group.
                if (clientID.equals(myOwnClientID)) {
                    // skip myself (direct string comparison, not contains)
                } else {
                    final String encodedClientName = item.getString(Keywords.Json.NAME);
                    String clientName;
    
                    // A name equal to null or the string "null" becomes '#' plus the first 8
                    // characters of the id; for example, id 0123456789ab gives #01234567.
                    if (encodedClientName == null || "null".equals(encodedClientName)) {
                        clientName = '#' + clientID.substring(0, 8);
                    } else {
                        clientName = encodedClientName;
                    }
    
                    String pkHash;
                    // The public-key hash is optional, and peers without it get null.
                    if (item.has(Keywords.Json.PUBKEY_ID)) {
                        pkHash = item.getString(Keywords.Json.PUBKEY_ID);
                    } else {
                        pkHash = null;
                    }
    
                    newGroup.add(new Peer(clientID, clientName, pkHash));
                }
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "deserializing peers from JSON failed: ", e);
            }
        }

        return newGroup;
    }
}
