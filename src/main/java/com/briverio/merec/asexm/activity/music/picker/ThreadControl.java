package com.briverio.merec.asexm.activity.music.picker;

/**
 * One pause switch for the scan: while paused, waitIfPaused blocks the calling thread until
 * resume.
 */
class ThreadControl {

    private static final ThreadControl instance = new ThreadControl();

    private boolean paused = false;

    static ThreadControl getInstance() {
        return instance;
    }

    synchronized void pause() {
        paused = true;
    }

    synchronized void resume() {
        paused = false;
        notifyAll();
    }

    synchronized void waitIfPaused() throws InterruptedException {
        while (paused) {
            wait();
        }
    }
}
