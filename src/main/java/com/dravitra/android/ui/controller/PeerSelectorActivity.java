/*
 * Shows a list of peers, each as a selector row that records whether a public key of nonzero
 * length is stored for it, inside the preference list of a fixed layout. A caller opens it with
 * startForResult, passing the peer list as an extra. Later lists arrive through update as local
 * broadcasts, which the receiver registered in onCreate hands to the UI thread. Each list, whether
 * from the launching intent or a broadcast, becomes mLatestUpdate. recreateScreen rebuilds the
 * rows from it and sets that intent as the OK result, so the caller gets back the list shown last.
 * The receiver stays registered from onCreate until onDestroy.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.dravitra.android.Peer;
import com.dravitra.android.R;
import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.ui.view.PeerSelectorPreference;
import com.dravitra.android.util.Logger;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PeerSelectorActivity extends PreferenceActivity {

    private static final String NAME = PeerSelectorActivity.class.getSimpleName();
    private static final String LOG_TAG = NAME;

    private static final String UPDATE_ACTION = "com.dravitra.android.action." + NAME + ".UPDATE";
    /**
     * The same extra key serves both the launch intent and the broadcasts, so recreateScreen reads
     * either kind of intent the same way.
     */
    private static final String PEERS_EXTRA   = "com.dravitra.android.extra."  + NAME + ".PEERS";

    /**
     * Holds the launching intent or the newest broadcast intent; recreateScreen renders it and
     * returns it as the result.
     */
    private Intent mLatestUpdate;
    private BroadcastReceiver mReceiver;

    /**
     * The cast throws ClassCastException unless the list's runtime class is Serializable (an
     * ArrayList works). With no instance open, the broadcast reaches no receiver.
     */
    public static void update(final List<Peer> pPeers, final Context pContext) {
        Logger.v(LOG_TAG, "update");
        Intent update = new Intent(UPDATE_ACTION);
        update.putExtra(PEERS_EXTRA, (Serializable) pPeers);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(update);
    }

    public static void startForResult(final List<Peer> pPeers, final Activity pActivity, final int pRequestCode) {
        Logger.v(LOG_TAG, "startForResult");
        Intent intent = new Intent(pActivity, PeerSelectorActivity.class);
        intent.putExtra(PEERS_EXTRA, (Serializable) pPeers);
        pActivity.startActivityForResult(intent, pRequestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peer_selector_preference_screen);
        
        // Starts from the launching intent, so the first rebuild in onResume has a list before any
        // broadcast arrives.
        mLatestUpdate = getIntent();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context pContext, final Intent pIntent) {
                // The swap and rebuild touch views, so they are posted to the UI thread.
                PeerSelectorActivity.this.runOnUiThread(new Runnable() { 
                    @Override
                    public void run() {
                        Logger.v(LOG_TAG, "update received");
                        mLatestUpdate = pIntent;
                        recreateScreen();
                    }
                });
            }
        };
        
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(UPDATE_ACTION));
    }

    @Override
    public void onResume() {
        Logger.v(LOG_TAG, "onResume");
        super.onResume();
        recreateScreen();
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private synchronized void recreateScreen() {
        Logger.v(LOG_TAG, "recreating screen");
        // The result is the whole intent, so the caller reads the list back under PEERS_EXTRA.
        setResult(RESULT_OK, mLatestUpdate);
        
        // The intent must carry PEERS_EXTRA; a null list would make the loop in
        // createPreferenceHierarchy throw.
        List<Peer> peers = (List<Peer>) mLatestUpdate.getSerializableExtra(PEERS_EXTRA);
        
        View rootView = findViewById(R.id.peer_selector_preference_screen_layout);
        ListView preferenceView = (ListView)rootView.findViewById(android.R.id.list);
        
        // The file name is set before building, so the new rows read and write that shared
        // preferences file.
        getPreferenceManager().setSharedPreferencesName("com.lanteto.dravitra_preferences");

        PreferenceScreen screen = createPreferenceHierarchy(peers);
        
        // The new screen is bound to the existing ListView from the layout, given its adapter, and
        // only then set on the activity.
        screen.bind(preferenceView);
        preferenceView.setAdapter(screen.getRootAdapter());
        setPreferenceScreen(screen);
    }
    
    private PreferenceScreen createPreferenceHierarchy(List<Peer> pPeers) {
        PreferenceCategory peerPrefs = new PreferenceCategory(this);
        peerPrefs.setTitle(R.string.restrict_transfer_to_user);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.addPreference(peerPrefs);
        
        // All peers are looked up at once, keyed by client id.
        Map<String, PubkeyStore.Record> peerInfo = PubkeyStore.getRecords(getBaseContext(), pPeers);
        
        for (Peer peer : pPeers) {
            PubkeyStore.Record keyRecord = peerInfo.get(peer.getClientId());
            // A missing record and a zero-length key both count as no key; for example, a record
            // holding a 0-byte pubKey gives false.
            boolean hasPubkey = (keyRecord != null && keyRecord.pubKey.length > 0);
            peerPrefs.addPreference(new PeerSelectorPreference(
                    peer.getClientId(),
                    peer.getName(),
                    hasPubkey,
                    this));
        }

        return root;
    }
}
