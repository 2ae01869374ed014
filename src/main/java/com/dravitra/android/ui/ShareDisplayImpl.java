/*
 * Drives the share screen's transaction view. It shows a preview of an exchange object with view
 * and close actions, animates the view away on drag or motion gestures, and renders the preview
 * into a bitmap. It also reports upload progress in the status bar and opens a viewer for received
 * content. Activity, status bar and animation access come from TransactionDisplayImpl.
 * prepareAnimations must run before onDraggingCancelled or onDraggingGesture, because both read
 * the AnimationCreator it builds. Clicks on a preview's action icons are forwarded to the
 * ExchangeObjectActionListener given with that preview.
 */
package com.dravitra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravitra.android.ErrorReporter;
import com.dravitra.android.R;
import com.dravitra.android.ShareDisplay;
import com.dravitra.android.logic.content.ExchangeObject;
import com.dravitra.android.ui.controller.DravitraActivity;
import com.dravitra.android.ui.controller.StatusBarController;
import com.dravitra.android.ui.gesture.TouchInterpreter;
import com.dravitra.android.util.AnimationListenerStub;
import com.dravitra.android.util.IntentHelper;
import com.dravitra.android.util.Logger;

import java.io.IOException;

/**
 * Display methods that handle all the nasty specifics
 * on how to animate the transition from gesture to
 * flyout.
 *
 */
public class ShareDisplayImpl extends TransactionDisplayImpl implements ShareDisplay {

    /**
     * Callback for the two action icons of a preview; each call receives the object the preview
     * was built for.
     */
    public interface ExchangeObjectActionListener {

        public void onCloseActionClicked(ExchangeObject pExchObject);
        public void onViewActionClicked(ExchangeObject pExchObject);

    }

    private static final String LOG_TAG = ShareDisplayImpl.class.getSimpleName();

    public ShareDisplayImpl(Activity pActivity, StatusBarController pStatusBarController, FeedbackProvider pFeedbackProvider) {
        super(pActivity, pStatusBarController, pFeedbackProvider);
    }

    /**
     * Clears the content area first so only one object's view is attached, shows the action icons,
     * then lets the object attach its own view. Any exception from attaching or from wiring the
     * handlers is logged and shown as an error message instead of propagating, and the icons stay
     * visible in that case.
     */
    @Override
    public void displayPreview(ExchangeObject pExchangeObject, ExchangeObjectActionListener pListener) {
        Logger.d(LOG_TAG, "displayPreview");
        RelativeLayout transactionContentView = (RelativeLayout) getActivity().findViewById(R.id.transaction_content);
        transactionContentView.removeAllViews();
        setExchangeObjectActionsVisibility(View.VISIBLE);
        try {
            pExchangeObject.attachViewToParent(transactionContentView);
            setClickHandlers(pExchangeObject, pListener);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "displaying the preview failed", e);
            displayError(e);
        }
    }

    /**
     * The sweep-back plays only while the view is visible, so a view that has already flown out is
     * not animated again.
     */
    @Override
    public void onDraggingCancelled() {
        if(getTransactionView().getVisibility() == View.VISIBLE) {
            getTransactionView().startAnimation(getAnimationCreator().getSweepBackAnimation());
        }
    }

    @Override
    public void onDraggingGesture(TouchInterpreter.DragEvent pEvent) {
        TouchInterpreter.getInstance().setGestureListener(null);
        getTransactionView().setVisibility(View.INVISIBLE);
        // The target is the drag event's X destination cast to int, which truncates any fraction,
        // e.g. 412.7 becomes 412.
        Animation anim = getAnimationCreator().getAnimationTo((int) pEvent.getXDestination());
        anim.setAnimationListener(new AnimationListenerStub() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.v(LOG_TAG, "set TransactionView INVISIBLE");
                getTransactionView().setVisibility(View.INVISIBLE);
            }
        });
        getTransactionView().startAnimation(anim);
    }

    @Override
    public void onDraggingGestureReleased(TouchInterpreter.DragEvent pEvent) {
    }

    @Override
    public void onDraggingStart(MotionEvent pStartEvent) {
    }

    /**
     * The gesture type is not read; every motion gesture plays the same fly-out animation and
     * hides the view when it ends.
     */
    @Override
    public void onMotionGesture(int pGestureType) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.flyout_ani);
        getTransactionView().startAnimation(animation);
        animation.setAnimationListener(new AnimationListenerStub() {
            @Override
            public void onAnimationEnd(Animation animation) {
                getTransactionView().setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Draws the current content area into a fixed-size bitmap, scaled by the inverse of
     * DENSITY_SCALE_FACTOR; a factor of 1.5 gives a scale of about 0.667. Anything thrown by draw
     * on the worker thread is carried out through the one-element array and rethrown here wrapped
     * in a RuntimeException.
     */
    @Override
    public Bitmap renderPreviewThumbnail(ExchangeObject pExchangeObject) {
        Logger.v(LOG_TAG, "renderPreviewThumbnail");

        final RelativeLayout preview = (RelativeLayout) getActivity().findViewById(R.id.transaction_content);
        final Bitmap previewBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888); //FIXME: hardcoded value
        final Canvas c = new Canvas(previewBitmap);
        Matrix m = new Matrix();
        float density = 1.0f / DravitraActivity.DENSITY_SCALE_FACTOR;
        Logger.v(LOG_TAG, "density is " + density);
        m.setScale(density, density);
        c.setMatrix(m);

        // A one-slot array lets the anonymous Runnable hand a result back, because locals it
        // captures must be final.
        final Throwable error[] = new Throwable[1];

        Thread renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    preview.draw(c);
                } catch (Throwable t) {
                    error[0] = t;
                }
            }
        });
        // Drawn on its own thread and joined: the caller's share runs on the UI thread and waits
        // for this preview, so a draw posted to the UI thread would only run after the upload.
        renderThread.start();
        // join blocks the caller until drawing ends; an interrupted wait is swallowed and the
        // method goes on to the error check.
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            // quiet, we don't care
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }

        return previewBitmap;
    }

    /**
     * Passes zero for both screen dimensions to the base class preparer.
     */
    @Override
    public void prepareAnimations(MotionEvent pEvent) {
        prepareAnimations(pEvent, 0, 0);
    }

    /**
     * The upload message and progress bar are set up only on the first report; later calls just
     * update the value.
     */
    @Override
    public void displayTransferProgress(double pProgress) {
        if (!getStatusBarController().isProgressShown()) {
            getStatusBarController().setFeedbackMessage(R.string.upload_in_progress);
            getStatusBarController().displayProgressBar();
        }
        getStatusBarController().setFeedbackProgress(pProgress);
    }

    /**
     * Both failure paths report through ErrorReporter and a long toast: when the object cannot
     * build its view intent (IOException), and when no installed activity resolves the intent.
     * Checking resolution first avoids the ActivityNotFoundException that startActivity throws
     * when nothing can handle the intent.
     */
    @Override
    public void launchViewer(ExchangeObject data) {
        Intent intent;
        try {
            intent = data.getViewIntent();
        } catch (IOException e) {
            ErrorReporter.getInstance().notify(LOG_TAG,
                    "Could not find a suiteable application");
            Toast.makeText(getActivity(),
                    "Could not find a suiteable application",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Logger.v(LOG_TAG, "trying to start act: ", intent, " ", data.getClass());

        if (IntentHelper.isIntentResolvable(intent, getActivity())) {
            getActivity().startActivity(intent);
        } else {
            ErrorReporter.getInstance().notify(LOG_TAG,
                    "Could not find a suiteable application for "  + intent);
            Toast.makeText(getActivity(),
                    "Could not find a suiteable application",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each click passes the object captured here. Calling this again replaces both listeners, so
     * only the latest preview's object is reported.
     */
    private void setClickHandlers(final ExchangeObject pObject, final ExchangeObjectActionListener pListener) {
        ImageView showObject = (ImageView) getActivity().findViewById(R.id.view_transaction_content);
        showObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pListener.onViewActionClicked(pObject);
            }
        });
        ImageView closeObject = (ImageView) getActivity().findViewById(R.id.close_transaction_content);
        closeObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pListener.onCloseActionClicked(pObject);
            }
        });
    }
}
