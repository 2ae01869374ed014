/*
 * The main activity. onCreate checks the agreement, builds the AsyncLinccer, starts and binds
 * TransferService, creates the registry, status bar, feedback, EnvironmentUpdater and Peeker, and
 * wires up gestures. It then enters receive mode and handles the start intent. mMode always holds
 * one current Mode, which switchToReceiveMode and onExchangeObjectSelected replace on the UI
 * thread through setMode. The lifecycle methods pause and resume the updater, Peeker and motion
 * sensing behind a mPeeker check, because an onCreate that finished early leaves the fields null.
 * The activity also serves transactions and EnvironmentUpdater, reading settings from shared
 * preferences, and keeps the Peeker's group in mPeers.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravitra.android.AppVariant;
import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.EnvironmentUpdater;
import com.dravitra.android.Keywords;
import com.dravitra.android.Mode;
import com.dravitra.android.Peeker;
import com.dravitra.android.Peer;
import com.dravitra.android.R;
import com.dravitra.android.ReceiveMode;
import com.dravitra.android.ReceiveTransactionImpl;
import com.dravitra.android.ShareMode;
import com.dravitra.android.ShareTransactionImpl;
import com.dravitra.android.Transaction;
import com.dravitra.android.TransactionEnvironment;
import com.dravitra.android.logic.content.BufferedStringExchangeObject;
import com.dravitra.android.logic.content.ContentRegistry;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.logic.crypto.PubkeyStore;
import com.dravitra.android.logic.transfer.TransferService;
import com.dravitra.android.ui.FeedbackProvider;
import com.dravitra.android.ui.ReceiveDisplayImpl;
import com.dravitra.android.ui.ReceiveSlider;
import com.dravitra.android.ui.ShareDisplayImpl;
import com.dravitra.android.ui.dialog.AppChooserDialogBuilder;
import com.dravitra.android.ui.dialog.ContentSelector;
import com.dravitra.android.ui.gesture.Gestures;
import com.dravitra.android.ui.gesture.MotionGestureListener;
import com.dravitra.android.ui.gesture.MotionInterpreter;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.ui.view.PeerSelectorPreference;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.StartUpHelper;
import com.dravitra.api.ClientConfig;
import com.dravitra.api.android.AsyncLinccer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The main screen. It starts the app's parts, shows the chosen content in share mode and otherwise
 * stays in receive mode; touch and motion gestures go to the current mode.
 */
public class DravitraActivity extends Activity implements TransactionEnvironment, EnvironmentUpdater.Client,
        Peeker.PeekerListener, MotionGestureListener, View.OnClickListener {

    private static final String LOG_TAG = DravitraActivity.class.getSimpleName();

    /**
     * The preferences file read by getChannel and getSelectedPeerIDs.
     */
    private static final String PREFERENCES = "com.lanteto.dravitra_preferences";

    /**
     * These codes let onActivityResult tell which started activity is answering.
     */
    private static final int REQUEST_SELECT_CONTENT = 1;
    private static final int REQUEST_SETTINGS = 2;
    private static final int REQUEST_PEERS = 3;

    /**
     * The display density; set in onCreate, before TouchInterpreter is first loaded.
     */
    public static float DENSITY_SCALE_FACTOR = 1f;

    /**
     * Created once in onCreate and shared with the Peeker, with transactions through getLinccer
     * and with PubkeyStore.
     */
    private AsyncLinccer mLinccer;
    /**
     * Null until the bound service connects and again after it disconnects.
     */
    private TransferService mTransferService;
    private ContentRegistry mContentRegistry;
    private StatusBarController mStatusBarController;
    private FeedbackProvider mFeedbackProvider;
    private EnvironmentUpdater mEnvironmentUpdater;
    private Peeker mPeeker;
    private MotionInterpreter mMotionInterpreter;
    private GestureDetector mGestureDetector;
    /**
     * Null only until the first switchToReceiveMode has run on the UI thread.
     */
    private Mode<?, ?> mMode;
    /**
     * Swapped whole by onPeek on the Peeker's thread; this class never changes it in place.
     */
    private List<Peer> mPeers = new ArrayList<Peer>();
    /** True while PeerSelectorActivity covers this screen; the Peeker then goes on for it. */
    private boolean mShowingPeers;

    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName className) {
            mTransferService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to TransferService.LocalBinder to reach the service object
            // directly.
            mTransferService = ((TransferService.LocalBinder) service).getService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the agreement check, so the reporter is registered even when the activity
        // finishes at once.
        DravitraErrorReporter.register(this);

        // TermsOfUse starts this activity again once the terms are accepted.
        if (!StartUpHelper.userHasSeenAgreement(this)) {
            // Returning here leaves every field below null; onResume, onPause and onDestroy test
            // mPeeker for exactly this case.
            finish();
            return;
        }
        StartUpHelper.userHasSeenHelp(this);
        StartUpHelper.checkForMandatoryUpgrade(this);

        DENSITY_SCALE_FACTOR = getResources().getDisplayMetrics().density;
        setContentView(R.layout.dravitra_activity_layout);

        AppVariant.getInstance().selectServers();
        // The client id text from shared preferences goes through UUID.fromString, which throws
        // IllegalArgumentException when the text is not a UUID.
        mLinccer = new AsyncLinccer(new ClientConfig("Dravitra/" + StartUpHelper.getVersionName(this) + " Android",
                "YOUR_APP_ID", "YOUR_APP_MAC_KEY",
                UUID.fromString(AsyncLinccer.getClientIdFromSharedPreferences(this)), getName(), null));

        // Starting the service before binding keeps it running after the unbind in onDestroy; the
        // binding only delivers the local reference through mConnection.
        startService(new Intent(this, TransferService.class));
        bindService(new Intent(this, TransferService.class), mConnection, Context.BIND_AUTO_CREATE);

        mContentRegistry = AppVariant.getInstance().createContentRegistry(this);
        mStatusBarController = new StatusBarController(this, findViewById(R.id.small_status_bar));
        mFeedbackProvider = new FeedbackProvider(this);
        ((TextView) findViewById(R.id.decal)).setText(AppVariant.getInstance().getVersionDecal(this));

        // This activity is passed both as the context and as the Client whose settings the updater
        // reads.
        mEnvironmentUpdater = new EnvironmentUpdater(this, this);
        mEnvironmentUpdater.start();
        // Only created here; the Peeker starts in onResume.
        mPeeker = new Peeker(mLinccer, this);
        mPeeker.setPeekerListener(this);
        ((ReceiveSlider) findViewById(R.id.receive_slider)).setDravitraActivity(this);

        findViewById(R.id.header_choose).setOnClickListener(this);
        findViewById(R.id.header_history).setOnClickListener(this);
        findViewById(R.id.header_group).setOnClickListener(this);

        TouchInterpreter.getInstance().setScreenSize(getResources().getDisplayMetrics().widthPixels);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent pStart, MotionEvent pCurrent, float pDistanceX, float pDistanceY) {
                // Passing the start and current events lets TouchInterpreter measure from
                // touch-down; the per-step distances are ignored.
                TouchInterpreter.getInstance().handleScrollEvent(pStart, pCurrent);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent pEvent) {
                mFeedbackProvider.provideDoubleTapFeedback();
                showContentChooser();
                return true;
            }
        });
        // Must exist before switchToReceiveMode below, because setMode calls
        // mMotionInterpreter.setMode.
        mMotionInterpreter = new MotionInterpreter(Gestures.Transaction.RECEIVE, this, this);

        // onCreate runs on the UI thread, so runOnUiThread executes this switch at once and mMode
        // is set before the intent is handled.
        switchToReceiveMode();
        // Comes after receive mode is set, so a SEND intent replaces it with share mode straight
        // away.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent pIntent) {
        super.onNewIntent(pIntent);
        // Intents delivered to the running activity take the same path as the start intent.
        handleIntent(pIntent);
    }

    private void handleIntent(Intent pIntent) {
        String action = pIntent.getAction();
        // Both send actions build content from the intent; the chooser action only opens the
        // dialog.
        if (Intent.ACTION_SEND.equals(action) || "com.lanteto.throwdata.SEND".equals(action)) {
            onExchangeObjectSelected(pIntent);
        } else if ("com.lanteto.dravitra.action.SHOW_SELECT_CONTENT".equals(action)) {
            showContentChooser();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Robolectric resumes an activity even when onCreate finished it.
        if (mPeeker != null) {
            mEnvironmentUpdater.onMainResume();
            // Returning from PeerSelectorActivity ends its hold on the Peeker, so the next pause
            // stops it again.
            mShowingPeers = false;
            mPeeker.start();
            mMotionInterpreter.activate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPeeker != null) {
            mEnvironmentUpdater.onMainPause();
            // onClick sets mShowingPeers just before PeerSelectorActivity starts, so the pause
            // that follows leaves the Peeker running to feed that list.
            if (!mShowingPeers) {
                mPeeker.stop();
            }
            mMotionInterpreter.deactivate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPeeker != null) {
            // The updater disconnects the linccer on its own thread when it shuts down.
            mEnvironmentUpdater.shutdown();
            // Also stopped here because a pause while peers were shown may have left the Peeker
            // running.
            mPeeker.stop();
            // Only drops the binding; the service started with startService keeps running.
            unbindService(mConnection);
        }
    }

    /**
     * Every touch of the screen feeds the gesture detector; a release also ends a sweep.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        // Every event is fed in without being consumed; the super call below still dispatches it
        // to the views.
        mGestureDetector.onTouchEvent(pEvent);
        if (pEvent.getAction() == MotionEvent.ACTION_UP) {
            TouchInterpreter.getInstance().handleTouchUpEvent(pEvent);
        }
        return super.dispatchTouchEvent(pEvent);
    }

    @Override
    public void onMotionGesture(int pGesture) {
        // Motion gestures from MotionInterpreter go straight to the current mode.
        mMode.onMotionGesture(pGesture);
    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
        case R.id.header_choose:
            showContentChooser();
            break;
        case R.id.header_history:
            startActivity(new Intent(this, HistoryList.class));
            break;
        case R.id.header_group:
            // Set before starting the selector, so the onPause that follows keeps the Peeker
            // running.
            mShowingPeers = true;
            PeerSelectorActivity.startForResult(mPeers, this, REQUEST_PEERS);
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Each string resource id is also used as the item id, so onOptionsItemSelected switches
        // on the same R.string values.
        pMenu.add(Menu.NONE, R.string.itm_help, Menu.NONE, R.string.itm_help);
        pMenu.add(Menu.NONE, R.string.itm_settings, Menu.NONE, R.string.itm_settings);
        pMenu.add(Menu.NONE, R.string.itm_quit, Menu.NONE, R.string.itm_quit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch (pItem.getItemId()) {
        case R.string.itm_help:
            startActivity(new Intent(this, DravitraHelpActivity.class));
            return true;
        case R.string.itm_settings:
            Intent intent = new Intent(this, SettingsActivity.class);
            // Tells SettingsActivity whether content is being shared; it may answer with
            // DISCARD_EXCHANGE_OBJECT.
            intent.putExtra(Keywords.Extra.HAS_EXCHANGE_OBJECT, mMode instanceof ShareMode);
            startActivityForResult(intent, REQUEST_SETTINGS);
            return true;
        case R.string.itm_quit:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        Logger.v(LOG_TAG, "onActivityResult ", pRequestCode, " ", pResultCode, " ", pData);
        // Results without data are dropped, so a settings result without data keeps the current
        // mode.
        if (pData == null) {
            return;
        }
        if (pRequestCode == REQUEST_SELECT_CONTENT && pResultCode == RESULT_OK) {
            onExchangeObjectSelected(pData);
        } else if (pRequestCode == REQUEST_SETTINGS
                && pData.getBooleanExtra(Keywords.Extra.DISCARD_EXCHANGE_OBJECT, false)) {
            // Discarding the shared content means going back to receive mode.
            switchToReceiveMode();
        }
    }

    private void showContentChooser() {
        AppChooserDialogBuilder.createDialog(this, ContentSelector.getSelectableContent(this), this).show();
    }

    /**
     * Shown on the status bar; may be called from any thread.
     */
    public void displayMessage(String pMessage) {
        mStatusBarController.setFeedbackMessage(pMessage);
    }

    public void onStartReceiveContinuously() {
        // Expects the UI thread: only there does switchToReceiveMode replace mMode at once, since
        // runOnUiThread otherwise posts the change.
        if (!(mMode instanceof ReceiveMode)) {
            switchToReceiveMode();
        }
        ((ReceiveMode) mMode).onStartReceiveContinuously();
    }

    public void onStopReceiveContinuously() {
        // Stops only the linccer's continuous receive; the mode stays as it is.
        mLinccer.stopReceiveContinuously();
    }

    // ================ TransactionEnvironment ================

    @Override
    public void switchToReceiveMode() {
        // May be called from any thread; runOnUiThread runs the block at once on the UI thread and
        // posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the transaction view that share mode showed through showTransactionView.
                findViewById(R.id.transaction_layout).setVisibility(View.INVISIBLE);
                ReceiveDisplayImpl display = new ReceiveDisplayImpl(DravitraActivity.this, mStatusBarController,
                        mFeedbackProvider);
                display.initializeDisplay();
                ReceiveTransactionImpl transaction = new ReceiveTransactionImpl(mContentRegistry, DravitraActivity.this);
                setMode(new ReceiveMode(display, transaction, DravitraActivity.this), transaction,
                        Gestures.Transaction.RECEIVE);
            }
        });
    }

    @Override
    public void onExchangeObjectSelected(final ExchangeObject pExchangeObject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only string content can be truncated; the listener reports that on the status
                // bar as an error.
                if (pExchangeObject instanceof BufferedStringExchangeObject) {
                    ((BufferedStringExchangeObject) pExchangeObject).setTruncationListener(
                            new BufferedStringExchangeObject.StringTruncationListener() {
                                @Override
                                public void onStringTruncated(int pLimit) {
                                    mStatusBarController.setErrorMessage(R.string.string_message_was_truncated);
                                }
                            });
                }
                ShareDisplayImpl display = new ShareDisplayImpl(DravitraActivity.this, mStatusBarController,
                        mFeedbackProvider);
                ShareTransactionImpl transaction = new ShareTransactionImpl(pExchangeObject, display,
                        DravitraActivity.this);
                setMode(new ShareMode(display, transaction, DravitraActivity.this), transaction,
                        Gestures.Transaction.SHARE);
                // Runs after setMode, so the view appears only once share mode is current.
                display.showTransactionView();
            }
        });
    }

    /**
     * The old mode is finished and the touch and motion gestures go to the new one.
     */
    private void setMode(Mode<?, ?> pMode, Transaction pTransaction, Gestures.Transaction pGestures) {
        Logger.v(LOG_TAG, "setMode ", pMode);
        // The old mode is finished before the interpreters point away from it.
        if (mMode != null) {
            mMode.finish();
        }
        mMode = pMode;
        // The transaction reports to its mode, not to this activity.
        pTransaction.setObserver(pMode);
        TouchInterpreter.getInstance().setTransaction(pGestures);
        TouchInterpreter.getInstance().setGestureListener(pMode);
        mMotionInterpreter.setMode(pGestures);
    }

    @Override
    public void onExchangeObjectSelected(Intent pIntent) {
        try {
            // Any failure while creating content, a VcardException included, is reported and shown
            // on the status bar, and the current mode stays.
            onExchangeObjectSelected(mContentRegistry.createFromSelectedContent(pIntent));
        } catch (Exception e) {
            DravitraErrorReporter.getInstance().notify(LOG_TAG, e);
            onFailedToAccessContent(e);
        }
    }

    @Override
    public void startSelectorActivityForResult(Intent pIntent) {
        // The answer returns to onActivityResult under REQUEST_SELECT_CONTENT.
        startActivityForResult(pIntent, REQUEST_SELECT_CONTENT);
    }

    @Override
    public void onFailedToAccessContent(Throwable pThrowable) {
        // Only a fixed message is shown; the throwable is not used here.
        mStatusBarController.setErrorMessage(R.string.msg_couldnt_access_content);
    }

    @Override
    public AsyncLinccer getLinccer() {
        return mLinccer;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public TransferService getTransferService() {
        // May be null while the service is not connected.
        return mTransferService;
    }

    /**
     * A lincc ends the current gesture, so touch gestures are taken again.
     */
    @Override
    public void onLinccEstablished() {
        // Restores the current mode as TouchInterpreter's listener through
        // activateGestureDetection.
        activateGestureDetection();
    }

    @Override
    public boolean useEncryption() {
        return AsyncLinccer.getFlagFromSharedPreferences(this, Keywords.Setting.USE_ENCRYPTION,
                AppVariant.getInstance().useCryptoByDefault());
    }

    @Override
    public void activateGestureDetection() {
        // The same listener that setMode installs, so it is the current mode again.
        TouchInterpreter.getInstance().setGestureListener(mMode);
    }

    /**
     * The peers of the group checked in PeerSelectorActivity; none checked means none restricted.
     */
    @Override
    public String[] getSelectedPeerIDs() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        List<String> ids = new ArrayList<String>();
        for (Peer peer : mPeers) {
            // Checked states are stored per client id and default to unchecked. Only peers in the
            // current group count, so a checked peer that left adds nothing, and with none checked
            // the array is empty.
            if (PeerSelectorPreference.isPeerSelected(prefs, peer.getClientId(), false)) {
                ids.add(peer.getClientId());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public List<Peer> getPeersInMyGroup() {
        return mPeers;
    }

    // ================ EnvironmentUpdater.Client ================

    @Override
    public String getName() {
        return AsyncLinccer.getUserNameFromSharedPreferences(this);
    }

    @Override
    public String getChannel() {
        // Null when no channel has been stored.
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString("channel", null);
    }

    @Override
    public boolean areKeysOk() {
        // True exactly when a public key can be read; a read that throws is reported and counts as
        // no key.
        return getPublicKeyString() != null;
    }

    @Override
    public boolean distributePubKey() {
        // Distributing the public key is on unless the setting has been turned off.
        return AsyncLinccer.getFlagFromSharedPreferences(this, "distribute_pubkey", true);
    }

    @Override
    public String getPublicKeyString() {
        try {
            return AsyncLinccer.getPublicKeyFromSharedPreferences(this);
        } catch (Exception e) {
            DravitraErrorReporter.getInstance().notify(LOG_TAG, e);
            return null;
        }
    }

    // ================ Peeker.PeekerListener ================

    /**
     * Runs on the Peeker's thread; the group comes without this client.
     */
    @Override
    public void onPeek(final List<Peer> pGroup) {
        // Replaced whole on each peek rather than merged.
        mPeers = pGroup;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.header_group_size)).setText(String.valueOf(pGroup.size()));
            }
        });
        // The group's public key records are refreshed only while encryption is on.
        if (useEncryption()) {
            PubkeyStore.updateRecords(this, pGroup, mLinccer);
        }
        // Keeps an open PeerSelectorActivity in step with the latest group.
        PeerSelectorActivity.update(pGroup, this);
    }
}
