/*
 * Shows a screen that suggests the file manager package named in OI_FILEMANAGER_MARKET_URI. The no
 * button just closes the screen. The yes button opens a market search for that package and then
 * closes the screen.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravitra.android.R;

public class SuggestionManager extends Activity {

	public static final String OI_FILEMANAGER_MARKET_URI =
	    "market://search?q=pname:org.openintents.filemanager";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // requestFeature has to come before setContentView, which would otherwise make this call
	    // throw.
	    getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.suggestion_layout);

	    TextView t = (TextView) findViewById(R.id.sugggestion_text);

	    t.setText(R.string.suggestion_message);

	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.dravitra_logo);

	    Button close = (Button) findViewById(R.id.suggestion_no);
	    close.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View pV) {
	            finish();
	        }
	    });

	    Button yes = (Button) findViewById(R.id.suggestion_yes);
	    yes.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View pV) {
	            Intent newIntent = new Intent();
	            newIntent.setAction(Intent.ACTION_VIEW);
	            newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	            newIntent.setData(Uri.parse(OI_FILEMANAGER_MARKET_URI));
	            // The same view intent is returned as the result to a caller that started this
	            // screen for a result. It is then also launched directly before the screen closes.
	            setResult(Activity.RESULT_OK, newIntent);
	            startActivity(newIntent);
	            finish();
	        }
	    });

	}

}
