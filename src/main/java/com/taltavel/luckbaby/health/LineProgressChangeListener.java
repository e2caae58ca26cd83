/*
 * Receives the clamped value from LineProgress.setProgress on each call.
 */
package com.taltavel.luckbaby.health;

public interface LineProgressChangeListener {
    void onLineProgressChange(int progress);
}
