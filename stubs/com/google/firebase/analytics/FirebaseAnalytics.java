// Stand-in for Firebase Analytics: a plain stand-in that writes each event to the debug log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import logging.Logger;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Logger.log("analytics event " + name + " " + params);
    }
}
