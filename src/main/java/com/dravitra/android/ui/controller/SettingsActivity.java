/*
 * Shows settings from an XML resource, stored in a named shared preferences file, and removes the
 * server settings subscreen when AppVariant reports production. When the current intent flags an
 * exchange object, each click on the encryption checkbox goes through
 * displayConfirmToggleCryptoDialog. Yes sets a result that tells the caller to discard that
 * object. No or Back flips the checkbox back. onResume reads the flag from the current intent, and
 * onNewIntent replaces that intent, so a reused instance follows its newest launch.
 */
package com.dravitra.android.ui.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dravitra.android.AppVariant;
import com.dravitra.android.R;
import com.dravitra.android.util.Logger;

public class SettingsActivity extends PreferenceActivity {

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    private boolean mHasExchangeObject = false;
    private boolean mHasCryptoPrefValueChanged = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager ().setSharedPreferencesName("com.lanteto.dravitra_preferences");
        addPreferencesFromResource(R.xml.settings);

        if (AppVariant.getInstance().isProduction()) {
            PreferenceScreen screen = getPreferenceScreen();
            // Only top-level entries are scanned, and the return after the first match removes at
            // most one subscreen.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference pref = screen.getPreference(i);
                if (pref instanceof PreferenceScreen) {
                    if ("server_settings".equals(pref.getKey())) {
                        screen.removePreference(pref);
                        return;
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen pPreferenceScreen, final Preference pPreference) {

        Logger.v(LOG_TAG, "onPreferenceTreeClick, pref=", pPreference.getKey(), ", screen=", pPreferenceScreen.getKey());
        // Returning false lets the checkbox toggle as usual, so the dialog confirms a value that
        // has already changed. Without an exchange object there is no dialog and no result.
        if (mHasExchangeObject && "use_encryption".equals(pPreference.getKey())) {
            displayConfirmToggleCryptoDialog((CheckBoxPreference) pPreference);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHasExchangeObject = getIntent().getBooleanExtra("com.dravitra.android.extra.HAS_EXCHANGE_OBJECT", false);
        Logger.v(LOG_TAG, "has exchange object? ", mHasExchangeObject);
    }

    @Override
    protected void onNewIntent(final Intent pIntent) {
        setIntent(pIntent);
    }

    @SuppressWarnings("deprecation")
    private void displayConfirmToggleCryptoDialog(final CheckBoxPreference pCryptoPref) {

        // This is the value after the click. "No" or Back restores the previous one.
        final boolean isCryptoActiveNow = pCryptoPref.isChecked();

        // The flag alternates between clicks. Off to on, then Yes: the flag becomes true and the
        // result says discard. The next click, back to the original value, needs no dialog: the
        // flag clears and the result says do not discard.
        if (!mHasCryptoPrefValueChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface pDialog, final int pWhich) {
                    mHasCryptoPrefValueChanged = true;
                    setResult();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface pDialog, final int pWhich) {
                    // Only the checkbox is restored; the flag and any earlier result stay as they
                    // were.
                    pCryptoPref.setChecked(!isCryptoActiveNow);
                }
            });
            // Dismissing the dialog with Back counts as "No".
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface pDialog) {
                    pCryptoPref.setChecked(!isCryptoActiveNow);
                }
            });
            builder.setMessage(R.string.confirm_toggle_crypto_with_content);
            Dialog dialog = builder.create();
            dialog.setOwnerActivity(this);
            dialog.show();
        } else {
            mHasCryptoPrefValueChanged = false;
            setResult();
        }
    }

    /**
     * Each call replaces any earlier result, and the extra carries the current value of the flag.
     */
    private void setResult() {

        Intent result = new Intent();
        result.putExtra("com.dravitra.android.extra.DISCARD_EXCHANGE_OBJECT", mHasCryptoPrefValueChanged);
        setResult(RESULT_OK, result);
    }
}
