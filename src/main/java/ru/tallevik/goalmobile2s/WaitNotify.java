package ru.tallevik.goalmobile2s;

/**
 * Hands a turn from one thread to another: doWait blocks until doNotify is called (a notify that
 * comes first is not lost).
 */
public class WaitNotify {
    private boolean mNotified = false;

    public synchronized void doWait() {
        while (!mNotified) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        mNotified = false;
    }

    public synchronized void doNotify() {
        mNotified = true;
        notify();
    }
}
