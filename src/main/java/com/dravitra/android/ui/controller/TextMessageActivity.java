/*
 * Shows the string extra named "message" from the starting intent in a single text view.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dravitra.android.R;

public class TextMessageActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.textmessage_layout);
  }

  @Override
  protected void onStart() {
    // Filled in onStart rather than onCreate, so the text is set again each time the activity
    // becomes visible.
    TextView message = (TextView) findViewById(R.id.message);

    Intent intent = getIntent();

    message.setText(intent.getStringExtra("message"));

    super.onStart();

  }

}
