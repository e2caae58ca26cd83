/*
 * Runs begin once, then cycle repeatedly while a flag set by start stays true, then end;
 * subclasses override the three hooks.
 */
package com.taltavel.luckbaby.wifi;

public class CycleThread extends Thread {
    private  volatile boolean isCancel = false;

    /*
     * 线程开始
     */
    public void begin() {}

    /*
     * 循环
     */
    public void cycle() {}

    /**
     * 
     * 线程结束
     */
    public void end() {}

    @Override
    public final void run() {
        begin();
        while (isCancel) {
            try {
                cycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        end();
    }

    @Override
    public synchronized void start() {
    	isCancel = true;
        super.start();
    }

    /**
     * 取消线程
     */
    public void cancel() {
        if (isCancel) {
            isCancel = false;
            interrupt();
        }
    }

}
