/*
 * Immutable holder of five int values for one gesture description: header, description, image and
 * video ids plus the expected gesture. All are set once in the constructor and only read
 * afterwards.
 */
package com.dravitra.android.ui.controller;

public class GestureDescription {
    private final int mHeaderId;
    private final int mDescriptionId;
    private final int mImageId;
    private final int mVideoId;
    private final int mExpectedGesture;


    public GestureDescription(int pHeaderId, int pDescriptionId, int pImageId, int pVideoId, int pExpectedGesture) {
        mHeaderId = pHeaderId;
        mDescriptionId = pDescriptionId;
        mImageId = pImageId;
        mVideoId = pVideoId;
        mExpectedGesture = pExpectedGesture;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public int getDescriptionId() {
        return mDescriptionId;
    }

    public int getImageId() {
        return mImageId;
    }

    /**
     * Returns the expected-gesture value passed as the constructor's last argument.
     */
    public int getGestureId() {
        return mExpectedGesture;
    }

    public int getVideoId() {
        return mVideoId;
    }

}
