package com.taltavel.luckbaby.health;

/**
 * Receives the minutes chosen on ArcProgress: 1 when the finger lifts (the value to send), 2 while
 * it drags, 3 when it touches down.
 */
public interface CircleProgressChangeListener {
    void onCircleProgressChange1(int progress);

    void onCircleProgressChange2(int progress);

    void onCircleProgressChange3(int progress);
}
