package com.brivono.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doAction() once, delayMillis after construction: on the main thread when mainThread is
 * true, else on a new background thread. Subclass it anonymously:
 * new HandlerPost(500, true) { public void doAction() { ... } };
 */
public abstract class HandlerPost {

    public HandlerPost(final long delayMillis, boolean mainThread) {
        if (mainThread) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doAction();
                }
            }, delayMillis);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    doAction();
                }
            }).start();
        }
    }

    public abstract void doAction();
}
