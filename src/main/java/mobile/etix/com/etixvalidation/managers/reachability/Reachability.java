/*
 * Process-wide network watcher that forwards system network-available and network-lost callbacks
 * to a single listener. getInstance lazily creates the one instance, together with a request
 * matching cellular or Wi-Fi networks. enable must then be called with a Context to register that
 * request with ConnectivityManager. After that, onAvailable and onLost call the listener if one is
 * set, and setListener replaces any earlier listener.
 */
package mobile.etix.com.etixvalidation.managers.reachability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class Reachability extends ConnectivityManager.NetworkCallback {
    private static Reachability instance = null;

    protected Reachability() {

    }

    public static Reachability getInstance() {
        if (instance == null) {
            instance = new Reachability();
            instance.networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        return instance;
    }

    private NetworkRequest networkRequest;

    public interface Listener {
        void onReachable();
        void onUnreachable();
    }

    private Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void enable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // Callbacks come per network, so with Wi-Fi and cellular both up the listener can get
        // onReachable twice, and onUnreachable when only one network drops.
        if (listener != null) {
            listener.onReachable();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        if (listener != null) {
            listener.onUnreachable();
        }
    }
}
