/*
 * A Cordova plugin that subscribes to nearby BLE beacon messages and passes their events to the
 * web page. execute turns JavaScript action names into calls: init stores the notification title
 * and a map of message types to notification text, builds the listener and starts a foreground
 * subscription, and the register actions switch on individual callbacks. onStart and onStop swap
 * between a listener subscription while visible and a PendingIntent subscription, handled by
 * BeaconBroadcastReceiver, while stopped. Lost, distance and signal events go straight to the page
 * through passMessage. Found beacons instead raise a notification, and tapping it brings the
 * activity forward, where onNewIntent forwards the stored event.
 */
package mil.jallanor.nearbybeacons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyBeacons extends CordovaPlugin {

    /**
     * Constant names must match the JavaScript action strings exactly, because execute resolves
     * them with valueOf, which is case-sensitive.
     */
    private enum Action {
        init,
        registerForOnFoundMessageEvents,
        registerForOnLostMessageEvents,
        registerForOnDistanceChangedMessageEvents,
        registerForOnBleSignalChangedMessageEvents
    }

    /**
     * Static so BeaconBroadcastReceiver can reach it. It stays null until the first init, and
     * while it is null every subscribe and unsubscribe helper does nothing.
     */
    protected static MessageListener mMessageListener;
    /**
     * These two flags record which subscription is active, so the lifecycle callbacks never
     * subscribe twice or unsubscribe something that is not active.
     */
    private boolean isForegroundSubscribed;
    private boolean isBackgroundSubscribed;
    /**
     * The registered flags are set by the register actions and never cleared here. Each one gates
     * one listener callback.
     */
    private boolean registeredForOnFound;
    private boolean registeredForOnLost;
    private boolean registeredForOnDistanceChanged;
    private boolean registeredForOnBleSignalChanged;
    private String notificationTitle;
    /**
     * A fixed id, so each new found-beacon notification replaces the previous one instead of
     * stacking up.
     */
    private final int beaconNotificationId = 90210;
    /**
     * Must match the channel created in createNotificationChannel, which is what notifications use
     * on Android O and later.
     */
    private final String beaconNotificationChannelId = "FortBelvoirBeaconChannelID";
    /**
     * Maps a message type to its notification text. Types that are missing, or whose text is
     * empty, raise no notification.
     */
    private JSONObject beaconNotificationMessages;
    /**
     * Suppresses repeat notifications for the same type. Found A, then A again, gives one
     * notification; A, B, A gives three.
     */
    private String lastBeaconFound = "";

    private static final String TAG = NearbyBeacons.class.getSimpleName();

    @Override
    public boolean execute(
            final String actionAsString, final JSONArray args, final CallbackContext cbc) {
        Action action;
        try {
            // An unknown name throws IllegalArgumentException, and execute then returns false
            // without touching cbc.
            action = Action.valueOf(actionAsString);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "unexpected error - invalid action", e);
            return false;
        }

        try {
            return executeAndPossiblyThrow(action, args, cbc);
        }
        catch (JSONException e) {
            Log.e(TAG, "unexpected error", e);
            return false;
        }
    }

    /**
     * Every known action reports success with an empty JSON object and returns true.
     */
    private boolean executeAndPossiblyThrow(Action action, JSONArray args, CallbackContext cbc) throws JSONException {
        JSONObject resultJSON = new JSONObject();

        switch (action)
        {
            case init:
            {
                // optString yields an empty string when no title is passed.
                notificationTitle = args.optString(0);
                // optJSONObject returns null when the argument is missing or is not an object. The
                // empty replacement keeps the lookups in onFound from throwing.
                beaconNotificationMessages = args.optJSONObject(1);
                if(beaconNotificationMessages == null) {
                    beaconNotificationMessages = new JSONObject();
                }

                // Calling init again replaces the listener, so an existing foreground subscription
                // is moved from the old one to the new one below.
                if(isForegroundSubscribed) {
                    unsubscribe();
                }
                mMessageListener = new MessageListener() {
                    @Override
                    public void onFound(final Message message) {
                        super.onFound(message);

                        // lastBeaconFound starts empty, so the first non-empty type always gets
                        // past this check.
                        if(registeredForOnFound && !message.getType().contentEquals(lastBeaconFound)) {
                            JSONObject json = new JSONObject();

                            // lastBeaconFound is updated only inside this branch. A type without
                            // text therefore does not reset the repeat check.
                            if (!beaconNotificationMessages.optString(message.getType()).isEmpty()) {
                                try {
                                    // The payload bytes are decoded with the platform default
                                    // charset.
                                    json.put("CONTENT", new String(message.getContent()));
                                    json.put("NAMESPACE", message.getNamespace());
                                    json.put("TYPE", message.getType());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The app's own launch intent, whose extras carry the event to
                                // onNewIntent when the notification is tapped.
                                Intent resultIntent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(cordova.getActivity().getPackageName());

                                Bundle bundle = new Bundle();
                                bundle.putString("eventType", "OnFound");
                                bundle.putString("beaconMessage", json.toString());
                                // SINGLE_TOP and REORDER_TO_FRONT bring the existing activity
                                // forward, so the extras reach it through onNewIntent rather than
                                // starting a new instance.
                                resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        .putExtras(bundle);

                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and overwrites its extras with the latest beacon's.
                                PendingIntent pendingResultIntent = PendingIntent.getActivity(cordova.getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(cordova.getActivity(), beaconNotificationChannelId)
                                        .setSmallIcon(cordova.getActivity().getApplication().getApplicationInfo().icon)
                                        .setContentTitle(notificationTitle)
                                        .setContentText(beaconNotificationMessages.optString(message.getType(), "A beacon has been found nearby."))
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setAutoCancel(true)
                                        .setVibrate(new long[]{0, 200})
                                        .setContentIntent(pendingResultIntent);

                                try {
                                    // Only a bitmap launcher icon becomes the large icon; an
                                    // adaptive or vector icon leaves the notification without one.
                                    Drawable appIcon = cordova.getActivity().getPackageManager().getApplicationIcon(cordova.getActivity().getPackageName());
                                    if (appIcon instanceof BitmapDrawable) {
                                        mBuilder.setLargeIcon(((BitmapDrawable) appIcon).getBitmap());
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(cordova.getActivity());
                                notificationManager.notify(beaconNotificationId, mBuilder.build());

                                lastBeaconFound = message.getType();
                            }
                        }
                    }

                    @Override
                    public void onLost(final Message message) {
                        super.onLost(message);

                        // Lost events skip the notification and go straight to the page, but only
                        // while a WebView exists.
                        if(registeredForOnLost) {
                            JSONObject json = new JSONObject();

                            try {
                                json.put("CONTENT", new String(message.getContent()));
                                json.put("NAMESPACE", message.getNamespace());
                                json.put("TYPE", message.getType());

                                if(webView != null) {
                                    passMessage("OnLost", json.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onDistanceChanged(final Message message, Distance distance) {
                        super.onDistanceChanged(message, distance);
                        // The timestamp is taken when the callback runs, in milliseconds since the
                        // epoch.
                        Date now = new Date();

                        if(registeredForOnDistanceChanged) {
                            JSONObject json = new JSONObject();

                            try {
                                json.put("CONTENT", new String(message.getContent()));
                                json.put("NAMESPACE", message.getNamespace());
                                json.put("TYPE", message.getType());
                                json.put("DISTANCE_METERS", distance.getMeters());
                                json.put("DISTANCE_ACCURACY", distance.getAccuracy());
                                json.put("DISTANCE_TIMESTAMP", now.getTime());

                                if(webView != null) {
                                    passMessage("OnDistanceChanged", json.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onBleSignalChanged(Message message, BleSignal bleSignal) {
                        super.onBleSignalChanged(message, bleSignal);

                        if(registeredForOnBleSignalChanged) {
                            JSONObject json = new JSONObject();

                            try {
                                json.put("CONTENT", new String(message.getContent()));
                                json.put("NAMESPACE", message.getNamespace());
                                json.put("TYPE", message.getType());
                                // RSSI and transmit power come from the BleSignal reported with
                                // the message.
                                json.put("BLESIGNAL_RSSI", bleSignal.getRssi());
                                json.put("BLESIGNAL_TXPOWER", bleSignal.getTxPower());

                                if(webView != null) {
                                    passMessage("OnBleSignalChanged", json.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                // After the unsubscribe above, the flag is false again, so a repeated init
                // resubscribes with the new listener. On the first init this is the call that
                // actually subscribes, since earlier onStart calls found no listener.
                if(!isForegroundSubscribed) {
                    subscribe();
                }

                // Success is reported once the subscribe call is issued; its outcome is not
                // awaited.
                cbc.success(resultJSON);

                break;
            }
            case registerForOnFoundMessageEvents:
            {
                // Registration is one-way: no action turns a flag back off.
                registeredForOnFound = true;

                cbc.success(resultJSON);

                break;
            }
            case registerForOnLostMessageEvents:
            {
                registeredForOnLost = true;

                cbc.success(resultJSON);

                break;
            }
            case registerForOnDistanceChangedMessageEvents:
            {
                registeredForOnDistanceChanged = true;

                cbc.success(resultJSON);

                break;
            }
            case registerForOnBleSignalChangedMessageEvents:
            {
                registeredForOnBleSignalChanged = true;

                cbc.success(resultJSON);

                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String eventType = bundle.getString("eventType");
            String beaconMessage = bundle.getString("beaconMessage");

            if(eventType != null && beaconMessage != null) {
                if (webView != null) {
                    passMessage(eventType, beaconMessage);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start. Creating a channel that already exists does not recreate it.
        createNotificationChannel();

        // The background subscription is removed before the foreground one starts, so only one of
        // the two delivers events at a time.
        if(isBackgroundSubscribed) {
            backgroundUnsubscribe();
        }

        if(!isForegroundSubscribed) {
            subscribe();
        }
    }

    @Override
    public void onStop() {
        Toast.makeText(cordova.getActivity(), "Entering background mode. Please ensure Bluetooth has been enabled to continue to detect nearby beacons.", Toast.LENGTH_LONG).show();

        // The order is reversed from onStart: the listener subscription ends before the
        // PendingIntent one begins. This keeps events flowing through BeaconBroadcastReceiver
        // while the activity is not visible.
        if(isForegroundSubscribed) {
            unsubscribe();
        }

        if(!isBackgroundSubscribed) {
            backgroundSubscribe();
        }

        super.onStop();
    }

    @Override
    public void onPause(boolean multitasking) {
        // Subscriptions change only in onStart and onStop; pausing leaves them as they are.
        super.onPause(multitasking);
    }

    /**
     * Dispatches a CustomEvent named eventType on document, with the parsed JSON as its message
     * property. For example, ("OnLost", "{\"TYPE\":\"x\"}") runs: var event = new
     * CustomEvent("OnLost"); event.message = {"TYPE":"x"};document.dispatchEvent(event);. Text
     * that is not a JSON object throws, the exception is printed and no event is dispatched.
     */
    private void passMessage(String eventType, String beaconMessage) {
        try {
            // event type is quoted and the message re-serialized so neither can inject script
            webView.loadUrl("javascript:" +
                    "var event = new CustomEvent(" + JSONObject.quote(eventType) + "); " +
                    "event.message = " + new JSONObject(beaconMessage).toString() + ";" +
                    "document.dispatchEvent(event);"
            );
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void backgroundSubscribe() {
        if(mMessageListener != null) {
            // The flag is set before subscribing, whatever the subscribe task later reports.
            isBackgroundSubscribed = true;

            SubscribeOptions options = new SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setCallback(new SubscribeCallback() {
                        @Override
                        public void onExpired() {
                            super.onExpired();
                        }
                    }).build();

            // Results arrive as broadcasts to BeaconBroadcastReceiver rather than through a direct
            // listener reference.
            Nearby.getMessagesClient(cordova.getActivity()).subscribe(getPendingIntent(), options);
        }
    }

    private void backgroundUnsubscribe() {
        if(mMessageListener != null) {
            isBackgroundSubscribed = false;

            // Works because getPendingIntent returns a PendingIntent matching the one used to
            // subscribe.
            Nearby.getMessagesClient(cordova.getActivity()).unsubscribe(getPendingIntent());
        }
    }

    private void subscribe() {
        if(mMessageListener != null) {
            // The flag is set before subscribing, whatever the subscribe task later reports.
            isForegroundSubscribed = true;

            SubscribeOptions options = new SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setCallback(new SubscribeCallback() {
                        @Override
                        public void onExpired() {
                            super.onExpired();
                        }
                    }).build();

            // Delivers callbacks directly to the current listener for as long as this subscription
            // lasts.
            Nearby.getMessagesClient(cordova.getActivity()).subscribe(mMessageListener, options);
        }
    }

    private void unsubscribe() {
        if(mMessageListener != null) {
            isForegroundSubscribed = false;

            // Removes only the listener that is current now; init unsubscribes before it replaces
            // one.
            Nearby.getMessagesClient(cordova.getActivity()).unsubscribe(mMessageListener);
        }
    }

    private PendingIntent getPendingIntent() {
        // The same request code and the same component intent on every call yield matching
        // PendingIntents, which backgroundUnsubscribe relies on to remove the subscription.
        return PendingIntent.getBroadcast(cordova.getActivity(), 0, new Intent(cordova.getActivity(), BeaconBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O on. Below that, the builder's priority and vibration
        // settings apply directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the one passed to NotificationCompat.Builder in onFound,
            // or notifications on O and later have no channel.
            NotificationChannel channel = new NotificationChannel(beaconNotificationChannelId, "Nearby Beacons", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel used to create beacon notifications");
            channel.enableLights(true);
            channel.setLightColor(Color.MAGENTA);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 200});

            NotificationManager notificationManager = cordova.getActivity().getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
