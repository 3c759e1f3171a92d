package com.quavenor.util;

import com.quavenor.util.log.Log;

public class SumoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only logs. The thread still ends after its uncaught exception.
        Log.error(this, throwable, "Uncaught exception on thread %s with id %d", thread.getName(), thread.getId());
    }
}
