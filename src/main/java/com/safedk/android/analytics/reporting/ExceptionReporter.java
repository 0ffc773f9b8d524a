/*
 * Records a failure that stopped a piece of work, with its stack trace.
 */
package com.safedk.android.analytics.reporting;

import com.safedk.android.utils.Logger;

public class ExceptionReporter {

    private static final String logTag = ExceptionReporter.class.getSimpleName();

    public void reportException(Throwable throwable) {
        Logger.e(logTag, "reportException(): " + throwable, throwable);
    }
}
