/*
 * Drives the help screen for a ring of gesture descriptions: when the ring moves, onChange either
 * shows the overview or fills the content view with the next description's header, text, image and
 * optional video. A description whose video id is not -1 gets a worker thread that keeps
 * alternating the icon and the video until the ring moves again. setHelpContent stores the video
 * URI in mVideoUri and the worker reads it, so the content is set before the worker starts. Each
 * change first shuts down the previous worker and waits for its thread to end.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravitra.android.R;
import com.dravitra.android.util.Logger;
import com.dravitra.android.util.Ring;

public class HelpDescriptions extends Ring<GestureDescription> {

    private static final String LOG_TAG = "HelpDescriptions";
    
    private final View        mHelpContent;
    private final View        mOverview;
    private final Activity    mActivity;
    /**
     * Written by setHelpContent and read by the switcher each time it enters its video phase.
     */
    private Uri               mVideoUri;
    /**
     * Not cleared after shutdown, so a later change may call shutdown on a thread that has already
     * ended, where join returns at once.
     */
    private IconVideoSwitcher mIconVideoSwitcher;

    public HelpDescriptions(View pHelpView, Activity pActivity) {
        mActivity = pActivity;
        mHelpContent = pHelpView.findViewById(R.id.help_content);
        mOverview = pHelpView.findViewById(R.id.help_overview);
    }

    @Override
    protected void onChange(GestureDescription pCurrentDescription,
            GestureDescription pNextDescription) {
        // Leaving the descriptions for the overview stops a running switcher and hides the
        // content.
        if (pNextDescription == null) {
            Logger.v(LOG_TAG, "setting overview to visible");
            if(mIconVideoSwitcher != null) {
                mIconVideoSwitcher.shutdown();
            }
            mHelpContent.setVisibility(View.GONE);
            mOverview.setVisibility(View.VISIBLE);
        } else {
            // stop potentially running animation
            if(mIconVideoSwitcher != null) {
                mIconVideoSwitcher.shutdown();
            }
            setHelpContent(mHelpContent, pNextDescription);
            // if we have a video start switching
            if (pNextDescription.getVideoId() != -1) {
                mIconVideoSwitcher = new IconVideoSwitcher();
                mIconVideoSwitcher.start();
            }
            // Visibility is swapped only when arriving from the overview; moving between two
            // descriptions keeps the content visible and just refills it.
            if (pCurrentDescription == null) {
                mOverview.setVisibility(View.GONE);
                mHelpContent.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setHelpContent(View pHelpView, GestureDescription pDescription) {
        // GET TextLayout
        TextView header = (TextView) pHelpView.findViewById(R.id.help_header);
        header.setText(pDescription.getHeaderId());
        TextView description = (TextView) pHelpView
                .findViewById(R.id.help_description);
        description.setText(pDescription.getDescriptionId());

        // set Image
        ImageView image = (ImageView) pHelpView.findViewById(R.id.help_image);
        image.setImageResource(pDescription.getImageId());

        // set Video
        if (pDescription.getVideoId() != -1) {
            VideoView video = (VideoView) pHelpView
                    .findViewById(R.id.help_video);
            // The numeric resource id is appended as decimal text to a fixed resource path to
            // address the raw video.
            mVideoUri = Uri.parse("android.resource://com.lanteto.dravitra/"
                    + pDescription.getVideoId());
            video.setVideoURI(mVideoUri);
        }
    }
    
    /**
     * Seamlessly switches between a Video and an Icon
     * to visualize how gestures are used
     */
    class IconVideoSwitcher extends Thread
    {
        final View usageIcon = mHelpContent.findViewById(R.id.help_image);
        final VideoView usageVideo = (VideoView) mHelpContent
                .findViewById(R.id.help_video);

        /**
         * Volatile so the worker sees the false written by shutdown on the calling thread; it is
         * checked before each sleep slice, so the worker stops within one slice.
         */
        volatile boolean mDoTheSwitching = true;

        @Override
        public void run()
        {
            while (mDoTheSwitching)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        usageIcon.setVisibility(View.VISIBLE);
                        usageVideo.setVisibility(View.INVISIBLE);
                    }
                });
                // Icon phase: 100 sleeps of 30 ms, about 3 seconds, split so a shutdown is noticed
                // within 30 ms; an interrupt ends only this wait and moves on to the video phase.
                for (int i = 0; i < 100; ++i)
                    try {
                        if(mDoTheSwitching) {
                            Thread.sleep(30);
                        } else {
                            return;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An update still queued when shutdown reset the views is dropped.
                        if (!mDoTheSwitching) {
                            return;
                        }
                        usageIcon.setVisibility(View.INVISIBLE);
                        usageVideo.setVisibility(View.VISIBLE);
                        // The listener is set before the URI so playback starts as soon as the
                        // video is prepared rather than when visibility changes.
                        usageVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                usageVideo.start();
                            }
                        });
                        usageVideo.setVideoURI(mVideoUri);
                    }
                });
                // Video phase: 100 sleeps of 40 ms, about 4 seconds, after which the outer loop
                // shows the icon again.
                for (int i = 0; i < 100; ++i) {
                    try {
                        if(mDoTheSwitching) {
                            Thread.sleep(40);
                        } else {
                            return;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        /**
         * Resets the views to the icon, clears the flag, then blocks until run returns; the worker
         * only posts runnables and never waits for them, so joining from the UI thread does not
         * wait on those posts.
         */
        public void shutdown() {
            usageVideo.pause();
            usageVideo.setVisibility(View.INVISIBLE);
            usageIcon.setVisibility(View.VISIBLE);
            mDoTheSwitching = false;
            try {
                this.join();
            } catch (InterruptedException e) {
                // interrupted while waiting for the switcher to end
            }
        }
    }
}
