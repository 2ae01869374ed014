/*
 * Holds the image resource id, title, message and button label for one feedback dialog, set in the
 * constructor and read back through getters; none of the four values has a setter.
 */
package com.dravitra.android.ui.dialog;

public class FeedbackDialogContent {
    
    private final int mImageId;
    private final String mTitle;
    private String mMessage;
    private String mButton;

    public FeedbackDialogContent(int pImageId, String pTitle, String pText, String pButton) {
        super();
        mImageId = pImageId;
        mTitle = pTitle;
        mMessage = pText;
        mButton = pButton;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }
    
    public String getButton() {
        return mButton;
    }

}
