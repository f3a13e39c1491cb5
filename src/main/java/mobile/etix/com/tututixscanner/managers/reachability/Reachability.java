/*
 * A singleton network callback that relays Android connectivity events to a single listener.
 * getInstance builds the instance lazily, with a request that matches cellular or Wi-Fi networks.
 * enable must then be called with a Context to register the instance with ConnectivityManager.
 * After that, onAvailable and onLost forward each event to the listener set by setListener, if
 * there is one.
 */
package mobile.etix.com.tututixscanner.managers.reachability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class Reachability extends ConnectivityManager.NetworkCallback {

    public interface Listener {
        void onReachable();
        void onUnreachable();
    }

    private static Reachability instance;
    private NetworkRequest networkRequest;
    private Listener listener;

    protected Reachability() {
        // Only allow to create instance via getInstance()
    }

    public static Reachability getInstance() {
        if (instance == null) {
            // First invoke
            instance = new Reachability();

            // Create the listening network request
            instance.networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * No events reach the listener until this registers the callback. It uses the networkRequest
     * built in getInstance, so the instance must come from getInstance.
     */
    public void enable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    /**
     * Called once for each matching network that becomes available, so Wi-Fi and cellular both
     * coming up give two onReachable calls.
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // The listener is optional; events that arrive before setListener, or after it is set to
        // null, are dropped.
        if (listener != null) {
            listener.onReachable();
        }
    }

    /**
     * Fires when any single matching network goes away, even if another matching network is still
     * up.
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);

        if (listener != null) {
            listener.onUnreachable();
        }
    }
}
