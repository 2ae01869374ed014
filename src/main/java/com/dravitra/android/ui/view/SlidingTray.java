/*
 * Adds nothing to SlidingDrawer; its constructors are the two that layout inflation calls, so the
 * tray can be declared in XML.
 */
package com.dravitra.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer ReceiveSlider builds on; SlidingDrawer's listener types serve as its own.
 */
public class SlidingTray extends SlidingDrawer {

    public SlidingTray(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public SlidingTray(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }
}
