/*
 * Network callback that ConnectionActivity registers while it is started. Code 1: when a network
 * becomes available, runs the screen's fetchWhenOnline on the main thread.
 */
package callbacks;

import android.net.ConnectivityManager;
import android.net.Network;

import ru.valtanor.crm.ConnectionActivity;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int action; // 1=fetchWhenOnline(ConnectionActivity)
    public final Object target;

    public NetworkStateCallback(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override public void onAvailable(Network network) {
        final ConnectionActivity cActivity = (ConnectionActivity) target;
        cActivity.runOnUiThread(cActivity::fetchWhenOnline);
    }
}
