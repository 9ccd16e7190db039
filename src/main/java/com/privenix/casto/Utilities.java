package com.privenix.casto;

import android.content.Context;

public class Utilities {

    private static Context context;

    /** Keeps the application context for the rest of the process. */
    public void setContext(Context context) {
        Utilities.context = context.getApplicationContext();
    }
}
