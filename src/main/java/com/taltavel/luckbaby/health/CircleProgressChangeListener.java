package com.taltavel.luckbaby.health;

/**
 * Receives the minutes chosen on ArcProgress: released when the finger lifts (the value to send),
 * dragged while it moves, touched when it touches down.
 */
public interface CircleProgressChangeListener {
    void onCircleProgressReleased(int progress);

    void onCircleProgressDragged(int progress);

    void onCircleProgressTouched(int progress);
}
