package com.privenix.casto;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: holds the state shared by the screens and the service.
 */
public class AppContext extends Application {

    private static AppContext instance;
    private static final AppState appState = new AppState();

    public static class AppState {
        /** Set by ForegroundService while it captures the screen. */
        public boolean isStreamRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppState getAppState() {
        return appState;
    }

    public static boolean isWiFiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
