package com.brivono.rxjava;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * RxJava 3 scheduler on the main looper, for observeOn(AndroidScheduler.mainThread()).
 */
public class AndroidScheduler {

    // Every task is posted, even from the main thread itself, so it always runs after the
    // current message. The handler is taken per task, so it always follows the current main
    // looper.
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    });

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
