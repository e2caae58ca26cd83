package com.taltavel.luckbaby.health;

import java.util.LinkedList;

/**
 * First-in first-out queue of frames, shared by the UI thread, ReadThread and WriteThread.
 */
public class HealthDataBagBuffer {
    private final LinkedList<HealthData> bags = new LinkedList<HealthData>();

    public synchronized void add(HealthData data) {
        bags.addLast(data);
    }

    /**
     * @return the oldest frame, or null when the queue is empty
     */
    public synchronized HealthData get() {
        return bags.pollFirst();
    }
}
