/*
 * Receives the broadcasts that the background Nearby subscription sends and replays each one
 * through the plugin's shared static listener, so the same callbacks run; broadcasts that arrive
 * before any listener exists are dropped.
 */
package mil.jallanor.nearbybeacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.nearby.Nearby;

public class BeaconBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(NearbyBeacons.mMessageListener != null) {
            Nearby.getMessagesClient(context).handleIntent(intent, NearbyBeacons.mMessageListener);
        }
    }
}
