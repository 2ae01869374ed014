/*
 * Adds an icon to a checkbox preference by swapping in a layout with an icon view and filling that
 * view from mIcon each time the row is bound.
 */
package com.dravitra.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dravitra.android.R;

/**
 * A CheckBoxPreference that shows an icon (attribute "icon" or setPreferenceIcon) beside its
 * title.
 */
public class IconCheckBoxPreference extends CheckBoxPreference {

    private Drawable mIcon;

    public IconCheckBoxPreference(Context pContext) {
        this(pContext, null);
    }

    public IconCheckBoxPreference(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        // The layout must contain an ImageView with id icon, which onBindView looks up.
        setLayoutResource(R.layout.icon_checkbox_preference);
        TypedArray attributes = pContext.obtainStyledAttributes(pAttrs, R.styleable.IconPreference);
        mIcon = attributes.getDrawable(R.styleable.IconPreference_icon);
        // A missing icon attribute leaves mIcon null, so no image shows.
        attributes.recycle();
    }

    @Override
    protected void onBindView(View pView) {
        super.onBindView(pView);
        ((ImageView) pView.findViewById(R.id.icon)).setImageDrawable(mIcon);
    }

    public void setPreferenceIcon(Drawable pIcon) {
        mIcon = pIcon;
        // notifyChanged makes the list rebind the row, which is how the new icon appears.
        notifyChanged();
    }
}
