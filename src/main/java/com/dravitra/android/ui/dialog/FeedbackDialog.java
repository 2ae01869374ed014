/*
 * A themed dialog showing a message, an optional left icon, a progress view and one button, for
 * progress or error feedback. The constructor inflates feedback_layout and wires the button to the
 * same cancel listener that Back or an outside touch calls, so both paths reach one handler. Text,
 * icon and button label can be changed after construction, and showFeedback displays the dialog.
 */
package com.dravitra.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.util.Logger;

public class FeedbackDialog extends Dialog {
    
    public final static int DOWNLOADING = 0;
    public final static int UPLOADING = 1;
    public final static int PASS = 2;
    public final static int DISTRIBUTE = 3;
    
    private final Context mContext;
    private final static String LOG_TAG = "FeedbackDialog";
    private OnCancelListener mOnCancelListener;
    TextView mTextView;

    public FeedbackDialog(final Context pContext, final OnCancelListener pOnCancelListener) {
        super(pContext, android.R.style.Theme_Dialog);
        mContext = pContext;
        // A window feature must be requested before setContentView or Android throws; setIcon
        // relies on this feature being present.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.feedback_layout);
        // Goes through the override below, so the button handler also sees this listener.
        setOnCancelListener(pOnCancelListener);
        Button button = (Button)findViewById(R.id.feedback_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Calls the stored listener directly rather than cancel(), so the dialog stays
                // open unless the listener dismisses it; the listener must be non-null by the time
                // the button is clicked.
                FeedbackDialog.this.mOnCancelListener.onCancel(FeedbackDialog.this);
            }
        });
    }

    public void setIcon(final int pIconId) {
        // Takes effect only because FEATURE_LEFT_ICON was requested in the constructor.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, pIconId);
    }

    public void setText(final int pStringResourceId) {
        mTextView = (TextView) findViewById(R.id.feedback_text);
        mTextView.setText(pStringResourceId);
        Logger.v(LOG_TAG, "setting text from resource to: ", mTextView.getText());
    }
    
    public void setText(final String pFeedbackString) {
        TextView textView = (TextView) findViewById(R.id.feedback_text);
        textView.setText(pFeedbackString);
        Logger.v(LOG_TAG, "setting text from string to: ", textView.getText());
    }

    public void showFeedback() {
        show();
    }
    
    public void setErrorFeedback(final String pError) {
        // Same as setText with the message; the icon is left as it was.
        setText(pError);
        //TODO set error icon
    }

    public void setErrorFeedback(final int pErrorId) {
        setText(pErrorId);
        //TODO set error icon
    }

    public OnCancelListener getOnCancelListener() {
        return mOnCancelListener;
    }

    @Override
    public void setOnCancelListener(final OnCancelListener pOnCancelListener) {
        // Replaces the listener that the button invokes and that a cancel by Back or an outside
        // touch calls.
        mOnCancelListener = pOnCancelListener;
        super.setOnCancelListener(pOnCancelListener);
    }

    public void hideProgressbar() {
        // GONE also frees the space the progress view took in the layout.
        findViewById(R.id.progress_view).setVisibility(View.GONE);
    }
    
    public void setButtonText(final String pButtonText) {
        Button button = (Button) findViewById(R.id.feedback_button);
        button.setText(pButtonText);

    }

    public void setButtonText(final int pButtonTextId) {
        Button button = (Button) findViewById(R.id.feedback_button);
        button.setText(pButtonTextId);

    }

}
