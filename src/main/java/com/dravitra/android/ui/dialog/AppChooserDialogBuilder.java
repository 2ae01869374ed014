/*
 * Builds an AlertDialog that lists content selectors as icon-and-label rows and, when a row is
 * tapped, runs that selector's click action with the given callback. The static createDialog is a
 * shortcut for constructing the builder and calling create once.
 */
package com.dravitra.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dravitra.android.R;

import java.util.List;

public class AppChooserDialogBuilder {
    private final AlertDialog.Builder mBuilder;
    
    public static AlertDialog createDialog(final Activity pActivity, final List<ContentSelector> pPossibilities, final ContentSelector.Callback pCallback) {
        return new AppChooserDialogBuilder(pActivity, pPossibilities, pCallback).create();
    }

    public AppChooserDialogBuilder(final Activity pActivity, final List<ContentSelector> pPossibilities, final ContentSelector.Callback pCallback) {
        // Each selector is a map, so SimpleAdapter reads its ICON and LABEL values and binds them
        // to item_icon and item_text, pairing the two arrays by position.
        SimpleAdapter adapter = new SimpleAdapter(
                pActivity,
                pPossibilities,
                R.layout.app_chooser_item,
                new String[]{ContentSelector.ICON, ContentSelector.LABEL},
                new int[]{R.id.item_icon, R.id.item_text});
        // Returning false for non-image views lets SimpleAdapter bind the label as text by
        // default; the icon value is a Drawable, which the default image binding does not accept,
        // so it is set here.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(final View pView, final Object pO, final String pS) {
                boolean answer;
                if (pView instanceof ImageView) {
                    final ImageView image = (ImageView) pView.findViewById(R.id.item_icon);
                    image.setImageDrawable((Drawable)pO);
                    answer = true;
                } else {
                    answer = false;
                }
                return answer;
            }
        });
        mBuilder = new AlertDialog.Builder(pActivity);
        mBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The clicked position indexes the same list the adapter was built from, so row i
                // runs the click action of pPossibilities.get(i).
                pPossibilities.get(i).onClick(pCallback);
            }
        });
        mBuilder.setTitle("Choose:");
    }

    public AlertDialog create() {
        return mBuilder.create();
    }

}
