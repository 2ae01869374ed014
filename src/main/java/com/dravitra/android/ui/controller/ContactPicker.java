/*
 * On a successful pick, forwards the returned URI as EXTRA_STREAM, with the returned MIME type, to
 * the custom send action and closes; any other result code just closes.
 */
package com.dravitra.android.ui.controller;

import android.app.LauncherActivity;
import android.content.Intent;
import android.net.Uri;

/**
 * Passes a picked item's URI and MIME type on to the com.lanteto.throwdata.SEND action.
 */
public class ContactPicker extends LauncherActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK result must come with a non-null data intent, since getData is called on it.
        if ((resultCode != RESULT_OK)) {
            finish();
            return;
        }
        final Intent sendIntent = new Intent("com.lanteto.throwdata.SEND");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = data.getData();
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType(data.getType());
        startActivity(sendIntent);
        finish();
    }
}
