/*
 * An EditText that draws a horizontal rule under each text line and under enough empty rows to
 * fill its height. It can also cut its text to a length limit and tell a listener when it does.
 */
package com.dravitra.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dravitra.android.logic.content.BufferedStringExchangeObject;
import com.dravitra.android.util.Logger;

public class LinedEditText extends EditText {

    private static final String LOG_TAG = LinedEditText.class.getSimpleName();
    private final Rect mRect;
    private final Paint mPaint;
    /**
     * -1 means the row count has not been measured yet; onDraw fills it in on the first draw and
     * then keeps it.
     */
    private int showLinesOnStartUp = -1;

    private BufferedStringExchangeObject.StringTruncationListener mListener;

    /**
     * 0 or less disables truncation.
     */
    private int mLimit = 0;

    // we need this constructor for LayoutInflater
    public LinedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Logger.d(LOG_TAG, "init");

        mRect = new Rect();
        mPaint = new Paint();
        // The stroke paint is built once here and reused on every draw instead of being allocated
        // in onDraw.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x88FFFFFF);
    }

    public void setTruncationListener(BufferedStringExchangeObject.StringTruncationListener pListener) {
        mListener = pListener;
    }

    public void setLimit(int pTextLengthLimit) {
        mLimit = pTextLengthLimit;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        final int count = getLineCount();
        final Rect r = mRect;
        final Paint paint = mPaint;

        if(showLinesOnStartUp == -1) {
            // The number of whole lines the height holds: height 500 and line height 40 give 12.
            showLinesOnStartUp = getHeight() / getLineHeight();
        }

        // Draws whichever is larger, the real line count or the rows that fit the height, so a
        // short text still shows a full page of rules.
        for (int i = 0; i < Math.max(count, showLinesOnStartUp); i++) {

            // The first row, and every row once the text overflows the visible rows, uses the real
            // baseline. Other rows are spaced by line height: with line height 40, row 3 is drawn
            // at y = 161.
            if(i == 0 || count > showLinesOnStartUp) {
                final int baseline = getLineBounds(i, r);
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            } else {
                canvas.drawLine(r.left, getLineHeight() * (i+1) + 1, r.right, getLineHeight() * (i+1) + 1, paint);
            }


        }

        // Rules are drawn before the superclass draws the text, so the text appears on top of
        // them.
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence pText, final int pStart, final int pLengthBefore, final int pLengthAfter) {
        // Calling setText here triggers onTextChanged again, but the length then equals the limit,
        // so it does not recurse further. With limit 5, "abcdefg" becomes "abcde" and the listener
        // receives 5.
        if (mLimit > 0 && getText().length() > mLimit) {
            Logger.v(LOG_TAG, "truncating text to limit of ", mLimit, " characters");
            setText(getText().subSequence(0, mLimit));
            if (mListener != null) {
                mListener.onStringTruncated(mLimit);
            }
        }
    }

}
