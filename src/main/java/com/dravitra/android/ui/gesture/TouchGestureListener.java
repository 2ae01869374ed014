/*
 * Callbacks a TouchInterpreter fires as a horizontal drag starts, moves, is recognized, released
 * or cancelled.
 */
package com.dravitra.android.ui.gesture;

import android.view.MotionEvent;

public interface TouchGestureListener {
    void onDraggingGesture(TouchInterpreter.DragEvent startEvent);
    void onDraggingGestureReleased(TouchInterpreter.DragEvent dragEvent);
    void onDraggingStart(MotionEvent startPosition);
    void onDrag(TouchInterpreter.DragEvent dragEvent);
    void onDraggingCancelled();
}
