/*
 * Builds a row of pSize dot images inside an existing LinearLayout and keeps them as ring members.
 * When the active member changes, the dot that was active gets the inactive drawable and the new
 * one gets the active drawable.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravitra.android.R;
import com.dravitra.android.util.Ring;

public class StatusDotView extends Ring<ImageView> {

  public StatusDotView(Activity pActivity, int pId, int pSize) {

    LinearLayout layoutView = (LinearLayout) pActivity.findViewById(pId);

    for (int i = 0; i < pSize; i++) {
      ImageView dot = new ImageView(pActivity);
      dot.setImageResource(R.drawable.help_inactive_dot);
      // 5 px on every side spaces the dots apart.
      dot.setPadding(5, 5, 5, 5);
      layoutView.addView(dot);
      add(dot);
    }

    // Selects index 0 through the ring.
    jumpTo(0);
  }

  @Override
  protected void onChange(ImageView pLastActiveMember,
      ImageView pNextActiveMember) {
    pLastActiveMember.setImageResource(R.drawable.help_inactive_dot);
    pNextActiveMember.setImageResource(R.drawable.help_active_dot);
  }

}
