/*
 * Shows the about screen with the app logo as the window's left icon, and a button that closes it.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dravitra.android.R;

public class AboutDravitra extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView or the window throws; the icon drawable
        // can only be set afterwards.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.about_layout);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.dravitra_logo);

        Button close = (Button)findViewById(R.id.close_about);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                finish();
            }
        });
    }

}
