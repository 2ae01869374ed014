/*
 * Shows the terms of use with an accept button. Accepting stores the acceptance and a newly
 * generated id in the private preferences, then opens DravitraActivity and closes this screen.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dravitra.android.R;

import java.util.UUID;

public class TermsOfUse extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be requested before setContentView for the icon set below to apply.
      getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
      setContentView(R.layout.terms_of_use);

      // set the title icon
      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

      Button close = (Button) findViewById(R.id.accept);
      close.setOnClickListener(new View.OnClickListener() {
        public void onClick(View pV) {
          // Other code has to read the same "dravitra" file and keys.
          SharedPreferences prefs = TermsOfUse.this.getSharedPreferences("dravitra", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("acceptedTerms", true);
          // A new random UUID is stored on every accept, replacing any earlier value under the
          // same key.
          editor.putString("uuid", UUID.randomUUID().toString());
          // commit writes synchronously, so DravitraActivity sees acceptedTerms when it starts.
          editor.commit();
          Intent startFirstRunHelp = new Intent(TermsOfUse.this, DravitraActivity.class);
          TermsOfUse.this.startActivity(startFirstRunHelp);
          // Finishing takes this screen off the back stack, so pressing back in DravitraActivity
          // does not return here.
          TermsOfUse.this.finish();
        }
    });
  }
}
