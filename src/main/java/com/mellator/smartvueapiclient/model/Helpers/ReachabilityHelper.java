/*
 * Keeps an app-wide record of whether the active network is Wi-Fi or mobile, together with the
 * Context it was set up with. A single instance comes from getInstance. init stores the context,
 * reads the current connection once, and registers a receiver for connectivity broadcasts that
 * rewrites the same two flags on each change. Callers read wifiConnected and mobileConnected
 * directly; get returns the stored context, which is null until init has run.
 */
package com.mellator.smartvueapiclient.model.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ReachabilityHelper {

    public static final String ANY = "Any";
    public static final String WIFI = "Wi-Fi";
    private static final String URL = "http://stackoverflow.com/feeds/tag?tagnames=android&sort=newest";

    // Whether there is a Wi-Fi connection.
    public Boolean wifiConnected = false;
    // Whether there is a mobile connection.
    public Boolean mobileConnected = false;

    public static String sPref = null;

    // Needed resources
    private Context appContext;
    private static ReachabilityHelper instance = null;


    // The BroadcastReceiver that tracks network connectivity changes.
    private BroadcastReceiver receiver = null;

    private ReachabilityHelper(){}

    // initialize with a context; only the first call takes effect
    public void init(final Context appContext) {
        // The null check makes init one-shot, so the receiver is registered at most once for the
        // instance.
        if (this.appContext == null) {
            this.appContext = appContext;
            ConnectivityManager connMgr =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, and that case is
            // treated like being disconnected.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // At most one flag is true, since a network has one type; other types, such as
                // ethernet, leave both flags false.
                wifiConnected = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                mobileConnected = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            } else {
                wifiConnected = false;
                mobileConnected = false;
            }

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager connMgr =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        wifiConnected = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                        mobileConnected = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                    } else {
                        wifiConnected = false;
                        mobileConnected = false;
                    }
                }
            };
            this.appContext.registerReceiver(receiver, intentFilter);
        }
    }

    private Context getContext() {
        return appContext;
    }

    // return the context given to init
    public static Context get() {
        return ReachabilityHelper.getInstance().getContext();

    }

    // SINGLETON pattern
    public static ReachabilityHelper getInstance(){
        // Created lazily on the first call; the constructor is private, so this is the only way to
        // get an instance.
        if(instance == null) {
            instance = new ReachabilityHelper();
        }
        return instance;
    }

}
