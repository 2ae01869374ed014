/*
 * Runs startup checks for an activity. Two flags in the private "dravitra" preferences decide
 * whether the first-run help or the terms screen is launched. An asynchronous status request may
 * lead to an upgrade dialog that finishes the activity whichever button is pressed. Version code
 * and name are read from the package manager, with fallbacks when the lookup fails.
 */
package com.dravitra.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dravitra.android.DravitraErrorReporter;
import com.dravitra.android.ui.controller.FirstRunHelp;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.TermsOfUse;
import com.dravitra.data.StreamableContent;
import com.dravitra.http.AsyncHttpGet;

import org.json.JSONObject;

/**
 * Helper for application startup jobs
 */
public class StartUpHelper {
    
    private final static String LOG_TAG = StartUpHelper.class.getSimpleName();
    


    private static void showUpgradeDravitraDialog(final DravitraActivity activity, JSONObject json) {
        // show dialog to inform the user to upgrade
        try {
            // The dialog cannot be cancelled, so the user must choose Install or Cancel, and both
            // choices finish the activity.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // If the JSON has no "message" entry, getString throws. The catch below then reports
            // the problem and finishes the activity without showing a dialog.
            builder.setMessage(json.getString("message"))
            .setCancelable(false)
            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Refers to the constant declared below; as a static final field it is already
                    // set when this runs.
                    intent.setData(Uri.parse(DRAVITRA_MARKET_URI));
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.startActivity(intent);
                    activity.finish();
                }
            })
            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    activity.finish();
                }
            });
            // The builder is configured on the calling thread, but create and show are posted with
            // runOnUiThread, so the dialog appears on the UI thread whatever thread runs the
            // response handler.
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        
        } catch (Exception e) {
            // Any failure while building the dialog ends startup by finishing the activity.
            DravitraErrorReporter.getInstance().notify(LOG_TAG, e, "some problem with " + json.toString());
            // abort startup
            activity.finish();
        }
    }

    private static final String DRAVITRA_MARKET_URI = "market://search?q=pname:com.lanteto.dravitra";
    
    
    /**
     * Shows the help on the first run only; returns true if it had already been shown.
     */
    public static boolean userHasSeenHelp(final Context pContext) {
        // The flag defaults to true when it is missing. On the first call, the help activity is
        // started, false is stored and false is returned; later calls return true.
        boolean res = false;
        final SharedPreferences prefs = pContext.getSharedPreferences("dravitra", Context.MODE_PRIVATE);
        if (prefs.getBoolean("firstRun", true)) {
            final Intent intent = new Intent(pContext, FirstRunHelp.class);
            pContext.startActivity(intent);
            // remember that we've done this job
            final SharedPreferences.Editor ed = prefs.edit();
            // The flag is cleared right after the help activity is started, not when the user
            // closes it. commit writes it before the method returns.
            ed.putBoolean("firstRun", false);
            ed.commit();
        } else {
            res = true;
        }
        return res;
    }
    
    /**
     * determine if the user has accepted the terms of service,
     * showing them otherwise
     */
    public static boolean userHasSeenAgreement(final Context pContext) {
        boolean res = false;
        final SharedPreferences prefs = pContext.getSharedPreferences("dravitra", Context.MODE_PRIVATE);
        // This code only reads acceptedTerms. The terms screen is launched and false returned each
        // time until that flag becomes true.
        if (!prefs.getBoolean("acceptedTerms", false)) {
            final Intent intent = new Intent(pContext, TermsOfUse.class);
            pContext.startActivity(intent);
        } else {
            res = true;
        }
        return res;
    }
    

    /*
     * queries server to find out if mandatory update is needed
     * and displays a dialog to ask to upgrade Dravitra to the latest version
     * if mandatory update is found.
     */
    public static void checkForMandatoryUpgrade(final DravitraActivity activity) {
        // The handler is registered before start, so a response cannot arrive before the handler
        // is in place.
        AsyncHttpGet req = new AsyncHttpGet("http://api.status-server.example/android/status-v200.json");
        req.registerResponseHandler(new HttpResponseHandlerStub() {
            
            @Override
            public void onSuccess(final int statusCode, final StreamableContent body) {
                try {
                    // Any parse failure or missing "status" entry is swallowed by the catch below,
                    // and startup continues without a dialog. Request errors reach only the empty
                    // onError stubs.
                    final JSONObject json = new JSONObject(body.toString());
                    // The match ignores case, so "UPDATE" also triggers the dialog; any other
                    // status does nothing.
                    if(json.getString("status").equalsIgnoreCase("update")) {
                        Logger.v(LOG_TAG, "show dialog");
                        showUpgradeDravitraDialog(activity, json);
                    }
                } catch (Exception e) {
                    // do nothing
                }

            }

        });
        req.start();
    }

    public static int getVersionCode(Context pContext) {
        // Stays -1 when the package cannot be found; the error is reported instead of thrown.
        int res = -1;
        try {
            PackageInfo pinfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            res = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DravitraErrorReporter.getInstance().notify(e);
        }
        return res;
    }

    public static String getVersionName(Context pContext) {
        // Stays "unknownVersion" when the package lookup fails.
        String res = "unknownVersion";
        try {
            PackageInfo pinfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            res = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DravitraErrorReporter.getInstance().notify(e);
        }
        return res;
    }
}
