/*
 * Lists every installed application and returns the one picked to the caller as a market search
 * URI in EXTRA_TEXT, with its label under MARKET_APP_NAME and type text/plain. The list is built
 * once in onCreate from the package manager, each entry logged at verbose level, and shown through
 * ApplicationAdapter with text filtering on.
 */
package com.dravitra.android.ui.controller;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dravitra.android.R;
import com.dravitra.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSelectActivity extends ListActivity {

    public static final String LOG_TAG = "ApplicationSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Packt alle Applications in ein ApplicationObject
        List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        // Labels and icons are loaded for each app on the UI thread during onCreate, so startup
        // time grows with the number of installed apps.
        List<ApplicationObject> apps = new ArrayList<ApplicationObject>();
        Logger.v(LOG_TAG, "List of installed Applications: ");
        for(ApplicationInfo info : installedApps) {
            Logger.v(LOG_TAG, "Name: " + info.loadLabel(getPackageManager()));
            Logger.v(LOG_TAG, "URI: " + info.packageName);
            Logger.v(LOG_TAG, "Data-Dir: " + info.dataDir);
            Logger.v(LOG_TAG, "DescriptionRes: " + info.descriptionRes);
            Logger.v(LOG_TAG, "Public-Source-Dir: " + info.publicSourceDir);
            Logger.v(LOG_TAG, "  ");
            apps.add(new ApplicationObject(info.loadLabel(getPackageManager()).toString(), info.packageName, info.loadIcon(getPackageManager())));
        }

        // Created the adapter, in order to bind the Data to the ListView
        ApplicationAdapter appAdapter = new ApplicationAdapter(this, R.layout.bookmark_list_item, apps);
        // Bind the Adapter to the ListView
        setListAdapter(appAdapter);
        // Enable text filtering on the list
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView pListView, View pListItemView, int position, long pId) {
        super.onListItemClick(pListView, pListItemView, position, pId);

        Logger.v(LOG_TAG, "position: " + position);
        ApplicationObject item = (ApplicationObject) pListView.getItemAtPosition(position);
        String packageName = item.getPackageName();
        String marketUri = "market://search?q=pname:" + packageName;
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_TEXT, marketUri);
        returnIntent.putExtra("MARKET_APP_NAME", item.getName());
        returnIntent.setType("text/plain");
        // The result must be set before finish so the caller receives RESULT_OK with this intent.
        setResult(RESULT_OK,returnIntent);

        finish();
    }
}
