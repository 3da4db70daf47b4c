/*
 * Listens for connectivity broadcasts and logs private events when the connection is gained or
 * lost, or when the network type changes. The first broadcast only records the connection state
 * and interface as a baseline and logs nothing; each later broadcast is compared with the stored
 * state.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class ConnectivityReceiver extends ActionReceiver {

  private boolean firstCheck = true;
  private boolean connected = false;
  private NetworkUtil.NetworkType lastInterface = NetworkUtil.NetworkType.UNKNOWN;

  @Override
  String getFilterAction() {
    return android.net.ConnectivityManager.CONNECTIVITY_ACTION;
  }

  public void onReceive(Context context, Intent intent) {

    boolean connectedNow = true;
    Bundle extras = intent.getExtras();

    // Any broadcast carrying the noConnectivity extra counts as disconnected, whatever its value;
    // otherwise the connection is assumed up.
    if (extras != null && extras.containsKey("noConnectivity")) {
      connectedNow = false;
    }

    if (firstCheck) {
      firstCheck = false;
      connected = connectedNow;
      lastInterface = NetworkUtil.getNetworkType();
    } else {
      if (connectedNow != connected) {
        if (connectedNow) {
          EventLogger.logEvent(IOLEventTypePrivate.InternetConnectionEstablished);
        } else {
          EventLogger.logEvent(IOLEventTypePrivate.InternetConnectionLost);
        }
        connected = connectedNow;
      }
      NetworkUtil.NetworkType currentInterface = NetworkUtil.getNetworkType();
      // A change to NONE is not logged and leaves lastInterface as it was, so interface A, then
      // NONE, then A again logs no switch.
      if ((currentInterface != lastInterface) && (currentInterface != NetworkUtil.NetworkType.NONE)) {
        EventLogger.logEvent(IOLEventTypePrivate.InternetConnectionSwitchedInterface);
        lastInterface = currentInterface;
      }
    }
  }
}
