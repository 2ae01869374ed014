/*
 * Lists every stored public key record as a checkbox and lets the user delete either the checked
 * keys or all keys after a Yes/No dialog. The whole view tree is built in code on each onResume
 * and after each confirmed deletion: a title row, a row of two buttons and the preference list.
 * Each checkbox key is "kha:" plus the key hash. checkDeleteEntries reads those states from the
 * named shared preferences file to gather hashes. On Yes, deleteCheckedEntries removes each record
 * and its checkbox state, and the screen is rebuilt. The launching intent is set as the OK result
 * in onCreate, and the activity finishes itself whenever it is paused without already finishing.
 */
package com.dravitra.android.ui.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.util.Logger;
import com.dravitra.data.CryptoHelper;

import java.util.ArrayList;
import java.util.Map;

public class PubkeyStoreActivity extends PreferenceActivity {

    private LinearLayout rootView;
    private TextView textView;
    private LinearLayout titleView;
    private ListView preferenceView;
    private Button deleteButton;

    private boolean[] mPeerSelection;

    /**
     * Set true in onPause and false after onResume has rebuilt the screen; isPaused reports it.
     */
    private boolean mPaused = false;

    public void onCreate(final Bundle savedInstanceState) {
        Logger.v("PubkeyStoreActivity: ", "onCreate");
        super.onCreate(savedInstanceState);

        String preferencesName = getPreferenceManager().getSharedPreferencesName();
        Logger.v("PubkeyStoreActivity: ", preferencesName);

        Intent intent = getIntent();
        // The result is set once here, before any deletion, and returns the launching intent
        // unchanged.
        setResult(RESULT_OK, intent);
    }

    public void onResume() {
        Logger.v("PubkeyStoreActivity: ", "onResume");
        super.onResume();
        recreateScreen();
        mPaused = false;
    }

    public void onPause() {
        mPaused = true;
        Logger.v("PubkeyStoreActivity: ", "onPause");
        super.onPause();
        // Any pause that is not already a finish ends the activity, so it does not stay in the
        // back stack.
        if(!isFinishing()) {
            Logger.v("PubkeyStoreActivity: ", "forcing finishing");
            finish();
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    // Deletes the given entries from the key store and the preferences
    private void deleteCheckedEntries(final ArrayList<String> removalHashList) {
        SharedPreferences prefs = getSharedPreferences("com.lanteto.dravitra_preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // Each hash removes both the stored record and its "kha:" checkbox state, so a key stored
        // again later with the same hash starts unchecked.
        for (int i=0; i<removalHashList.size(); i++) {

            PubkeyStore.deleteRecordByKeyHash(getBaseContext(), removalHashList.get(i));
            edit.remove("kha:" + removalHashList.get(i));
        }
        // commit writes all removals in one synchronous step after every record has been deleted.
        edit.commit();
    }
    /*
     * Delete a selected range of key entries.
     */
    private void checkDeleteCheckedEntries() {
        checkDeleteEntries(false);
    }
    private void checkDeleteAllEntries() {
        checkDeleteEntries(true);
    }
    /**
     * With all set, checkbox states are ignored and every record's hash is collected. The hashes
     * are gathered before the dialog opens, so its count is fixed then and Yes deletes exactly
     * that list. For example, with 5 stored keys of which 2 are checked, the checked button asks
     * about 2 and the all button about 5. With none checked, the dialog asks about 0, and Yes
     * deletes nothing but still rebuilds.
     */
    private void checkDeleteEntries(final boolean all) {
        Logger.v("checkDeleteCheckedEntries:" );

        Map<String, PubkeyStore.Record> keys = PubkeyStore.getAllRecords(getBaseContext());
        SharedPreferences prefs = getSharedPreferences("com.lanteto.dravitra_preferences", MODE_PRIVATE);
        final ArrayList<String> removalHashList = new ArrayList<String>();

        for (Map.Entry<String, PubkeyStore.Record> entry : keys.entrySet()) {
            PubkeyStore.Record  record = entry.getValue();
            // Uses the same key format as setKey in createPreferenceHierarchy, so checkbox states
            // line up with records.
            String thePrefKey = "kha:" + record.pubKeyHash;
            boolean myPeerKeySelected = prefs.getBoolean(thePrefKey, false);
            if (all || myPeerKeySelected) {
                removalHashList.add(record.pubKeyHash);
            }
        }

        // Add dialog box with "do you really want to" options.
        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        deleteCheckedEntries(removalHashList);
                        // Rebuilding drops the rows of the deleted records.
                        recreateScreen();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;

                    default:
                        break;
                    }
                }
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete " + removalHashList.size() + " checked keys?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show();
    }

    public void recreateScreen() {
        String[] myPeers = getIntent().getStringArrayExtra("PeerGroup");
        String[] myPeerIDs = getIntent().getStringArrayExtra("PeerGroupIDs");
        String[] mySelectedIDs = getIntent().getStringArrayExtra("PeerGroupIDsSelected");

        recreateScreen(myPeers, myPeerIDs, mySelectedIDs);
    }
    private void recreateScreen(final String[] peers, final String[] peerIDs, final String[] selected) {
        // Every view is new on each call, so the fields always point at the views currently on
        // screen.
        rootView = new LinearLayout(this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);

        textView = new TextView(this);
        textView.setText(R.string.app_name);

        titleView = new LinearLayout(this);
        // Heights 26 and 64 are raw pixel values, not density-independent units.
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 26));
        titleView.addView(textView);

        preferenceView = new ListView(this);
        preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // PreferenceActivity is a ListActivity, which finds its list by android.R.id.list when
        // content is set.
        preferenceView.setId(android.R.id.list);
    
        PreferenceScreen screen = createPreferenceHierarchy(peers, peerIDs, selected);
        screen.bind(preferenceView);
        preferenceView.setAdapter(screen.getRootAdapter());

        // Compose buttons for delete functions.
        LinearLayout buttonView = new LinearLayout(this);
        buttonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonView.setOrientation(LinearLayout.HORIZONTAL);

        Button deleteButton = new Button(this);
        deleteButton.setText("  Delete ckecked key(s)  ");
        deleteButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 64));
        deleteButton.setClickable(true);
        deleteButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(final View v) {
                checkDeleteCheckedEntries();
            }
        });

        Button deleteAllButton = new Button(this);
        deleteAllButton.setText("      Delete all keys    ");
        deleteAllButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 64));
        deleteAllButton.setClickable(true);
        deleteAllButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(final View v) {
                checkDeleteAllEntries();
            }
        });

        buttonView.addView(deleteButton);
        buttonView.addView(deleteAllButton);

        rootView.addView(titleView);
        rootView.addView(buttonView);
        rootView.addView(preferenceView);
        setContentView(rootView);

        // The screen is set after setContentView, so the activity's preference list is the
        // ListView bound above.
        setPreferenceScreen(screen);
    }

    private PreferenceScreen createPreferenceHierarchy(final String[] peers, final String[] peerIDs, final String[] selected) {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory cat1 = new PreferenceCategory(this);  // This is for the "Stored Keys"
        cat1.setTitle("Stored Keys:");
        root.addPreference(cat1);

        // We first check the storage for keys...
        Map<String, PubkeyStore.Record> keys = PubkeyStore.getAllRecords(getBaseContext());

        // And then we add a list of toggle preferences for delete using checkboxes
        for (Map.Entry<String, PubkeyStore.Record> entry : keys.entrySet()) {
            PubkeyStore.Record  record = entry.getValue();

            CheckBoxPreference  togglePref = new CheckBoxPreference(this);
            togglePref.setKey("kha:" + record.pubKeyHash);  // We check against hash ID
            togglePref.setTitle(record.clientName);
            // The summary reads "Hash:<hash> Key:<type><len>:<hex key>", with type and length
            // joined and no separator between them.
            togglePref.setSummary(
                "Hash:" + record.pubKeyHash + " Key:" + record.pubkeyType + record.pubkeyLen + ":" 
                + CryptoHelper.toHex(record.pubKey));
            cat1.addPreference(togglePref);
        }
        return root;
    }
}
