package com.raldavio.runtime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldavio.runtime.RT;

/**
 * Answers network questions for the application context. Permission checks use the process's own
 * pid and uid, mayHaveInternet() reads the active network, and addOnNetworkChangeListener()
 * registers a receiver for connectivity broadcasts that hands each change to the listener as a
 * connected flag. Without ACCESS_NETWORK_STATE no receiver is registered, and mayHaveInternet()
 * assumes a connection.
 */
public class NetworkUtil {

    public static void addOnNetworkChangeListener(OnNetworkChangeListener listener) {
        if (!hasAccessNetworkStatePermission()) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each call registers a new receiver on the application context, and its listener then
        // fires on every connectivity broadcast.
        RT.getApplication().registerReceiver(new NetworkChangeReceiver(listener), filter);
    }

    private static int checkSelfPermission(Context ctx, String perm) {
        // Context.checkPermission with this process's own pid and uid works as a self check on
        // every API level, unlike checkSelfPermission, which needs API 23.
        return ctx.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static boolean hasAccessNetworkStatePermission() {
        return checkSelfPermission(RT.getApplication(), "android.permission.ACCESS_NETWORK_STATE")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasInternetPermission() {
        return checkSelfPermission(RT.getApplication(), "android.permission.INTERNET") ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean mayHaveInternet() {
        // When the state can't be read, the answer leans toward online: true without the
        // permission or without the service.
        if (!hasAccessNetworkStatePermission()) return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) RT.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return true;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static class NetworkChangeReceiver extends BroadcastReceiver {

        private OnNetworkChangeListener listener;

        public NetworkChangeReceiver(OnNetworkChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Same rule as mayHaveInternet(): connected only when an active network exists and
            // reports connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            listener.onNetworkChange(isConnected);
        }
    }

    public static interface OnNetworkChangeListener {

        public void onNetworkChange(boolean isConnected);
    }
}
