/*
 * Holds float arrays in a first-in, first-out queue backed by a LinkedList.
 */
package com.dravitra.android.ui.gesture;

import java.util.LinkedList;
import java.util.Queue;

public class ValueHistory {
    Queue<float[]> history = new LinkedList<float[]>();
}
