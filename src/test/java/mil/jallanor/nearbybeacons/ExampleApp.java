package mil.jallanor.nearbybeacons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.nearby.messages.MessagesClient;

import io.cordova.hellocordova.MainActivity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** example's app started under Robolectric, driven as its page and its user would drive it. */
class ExampleApp {
    /**
     * This is package-visible so tests can drive the activity's lifecycle (pause, stop, restart,
     * resume) themselves.
     */
    final ActivityController<MainActivity> activity;
    private final Application application = RuntimeEnvironment.getApplication();
    private final CordovaWebView appView;
    private final CordovaBridge bridge;
    private final int bridgeSecret;
    private int callbackId;

    ExampleApp() {
        // Nearby's subscriptions and the plug-in's listener live process-wide; each app starts
        // with none, as a new process would.
        NearbyBeacons.mMessageListener = null;
        ((Collection<?>) ReflectionHelpers.getStaticField(MessagesClient.class, "listeners")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MessagesClient.class, "pendingIntents")).clear();
        // As on a device, the package manager hands out the app's launcher icon.
        shadowOf(application.getPackageManager()).setApplicationIcon(application.getPackageName(),
                application.getDrawable(application.getApplicationInfo().icon));

        // setup() takes the activity through create and resume, so launchUrl has been loaded
        // before any test reads lastScript.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // These fields are read by name through reflection, so renaming them in Cordova breaks
        // every test at construction.
        appView = ReflectionHelpers.getField(activity.get(), "appView");
        bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        // What cordova.js does when the page loads: open the bridge and learn its secret.
        bridgeSecret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:1"));
    }

    /** cordova.exec(success, error, "NearbyBeacons", action, args) from the page; gives Cordova's answer. */
    String exec(String action, String args) throws Exception {
        // The id is incremented before use, so the first exec of an app gets NearbyBeacons1. The
        // tests' expected answers depend on this count.
        return bridge.jsExec(bridgeSecret, "NearbyBeacons", action, "NearbyBeacons" + ++callbackId, args);
    }

    /** The last URL or script the web view was given. */
    String lastScript() {
        // Only the latest load is kept, so a script that a later one replaced can no longer be
        // seen.
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    NotificationManager notificationManager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** Runs what the main thread has been handed, such as broadcasts. */
    void idle() {
        // Broadcasts sent through a PendingIntent wait on the main looper and reach their receiver
        // only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a notification: its intent brings the single-top activity forward. */
    void tap(Notification notification) throws PendingIntent.CanceledException {
        // Sending only records the started activity.
        notification.contentIntent.send();
        // getNextStartedActivity removes the intent it returns, so each tap needs its own send.
        activity.newIntent(shadowOf(application).getNextStartedActivity());
    }

    int broadcastsSent() {
        return shadowOf(application).getBroadcastIntents().size();
    }
}
