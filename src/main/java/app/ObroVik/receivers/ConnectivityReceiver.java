/*
 * Turns each connectivity broadcast into one of two listener calls, chosen from the network that
 * is active when the broadcast arrives. A receiver with no listener set drops the broadcast.
 */
package app.ObroVik.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by the backup tabs for the connectivity change broadcast; tells its listener whether
 * the network is there now.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private ConnectionListener connectionListener;

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Broadcasts that arrive before setConnectionListener, or after it was set to null, are
        // ignored.
        if (connectionListener == null) {
            return;
        }
        // No active network gives null and counts as disconnected, as does a network that is
        // present but not connected.
        if (network != null && network.isConnected()) {
            connectionListener.onConnected();
        } else {
            connectionListener.onDisconnected();
        }
    }
}
