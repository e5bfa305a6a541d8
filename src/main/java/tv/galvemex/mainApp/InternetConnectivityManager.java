package tv.galvemex.mainApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import java.util.logging.Logger;

/**
 * Tells whether the device is online, and logs while it is assigned when the network is gained or
 * lost.
 */
public class InternetConnectivityManager {
    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public InternetConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Logger.getAnonymousLogger().info("Internet connection gained");
            }

            @Override
            public void onLost(@NonNull Network network) {
                Logger.getAnonymousLogger().info("Internet connection lost");
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public boolean isInternetAvailable() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isAssigned() {
        return networkCallback != null;
    }

    public void unassignCallbacks() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
    }
}
