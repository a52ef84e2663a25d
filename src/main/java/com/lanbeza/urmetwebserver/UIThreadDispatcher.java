package com.lanbeza.urmetwebserver;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread from any other thread. */
public class UIThreadDispatcher {

    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
