/*
 * First-run variant of the help screen: sets the introduction title, removes the back arrow, and
 * steps forward through the help pages on each right-arrow click. A click on the last page closes
 * the screen.
 */
package com.dravitra.android.ui.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitra.android.R;

public class FirstRunHelp extends DravitraHelpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView header = (TextView) findViewById(R.id.help_title);
        header.setText(R.string.introcution);

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.help_footer);

        Button leftButton = (Button) findViewById(R.id.help_left_arrow);
        footer.removeView(leftButton);

        Button rightButton = (Button) findViewById(R.id.help_right_arrow);
        rightButton.setOnClickListener(new View.OnClickListener() {
            // Counts the page shown, starting at 0. With three descriptions, two clicks advance to
            // page 2 and the third click finishes.
            int count = 0;
            public void onClick(View pView) {
                if(count == getHelpDescriptions().size() - 1) {
                    finish();
                } else {
                    getHelpDescriptions().stepForward();
                    switchMode();
                    getDotsView().stepForward();
                    count++;
                }
            }
        });
    }

}
